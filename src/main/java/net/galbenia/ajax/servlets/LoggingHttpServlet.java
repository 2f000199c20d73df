/*
 * Wraps HttpServlet dispatch so each unexpected failure is logged with the concrete servlet class
 * name, then rethrown unchanged to the container.
 */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import net.galbenia.ajax.internal.util.TraceSupport;

/** A servlet that logs the unexpected exceptions of its requests, except {@link UnloggedException}, and rethrows them. */
public abstract class LoggingHttpServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final TraceSupport LOG = TraceSupport.create(LoggingHttpServlet.class.getName());

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		try {
			super.service(request, response);
		} catch (UnloggedException e) {
			throw e;
		} catch (IOException | ServletException | RuntimeException | Error e) {
			// Errors are logged as well before they propagate.
			LOG.error(e, "Unexpected exception in ", getClass().getName()); //$NON-NLS-1$
			throw e;
		}
	}
}
