package net.galbenia.ajax.servlets;

import java.io.IOException;

/** An error passed on to the container that {@link LoggingHttpServlet} does not log. */
public class UnloggedException extends IOException {
	private static final long serialVersionUID = 1L;

	public UnloggedException(Throwable cause) {
		super(cause);
	}
}
