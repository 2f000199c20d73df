package net.galbenia.ajax.service.auth;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This exception will be thrown if access to the remote user results in 
 * a redirect to a login screen. Receivers of this are expected to return 
 * the response - or do whatever else is necessary to finish processing.
 * <p>
 * The exception is logged at TRACE level when it is created.
 */
public class RemoteUserException extends ServletException {

  static final long serialVersionUID = 1L;
  
  public RemoteUserException() {
    super();
    AuthenticatingClientService.LOG.trace("throwing RemoteUserException");
  }

  RemoteUserException(IOException ioe) {
    super(ioe);
    AuthenticatingClientService.LOG.trace("throwing RemoteUserException");
  }
  
}
