package net.galbenia.ajax.service.internal.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.util.HttpUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class LoggedInUserHandler implements HttpRequestHandler {
  private static final Log logger = LogFactory.getLog(LoggedInUserHandler.class);
  private static final String TEXT_PLAIN = "text/plain; charset=utf-8";
  private Boolean loggedFirstInvalidState = new Boolean(false); 


  /**
   * Return the HttpServletRequest's remote user if authenticated,
   * otherwise return status code 500 indicating that the request URI
   * reached this method and was not protected by security constraints.
   */
  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext context)
    throws HttpException, IOException {
    HttpServletRequest servletRequest
        = (HttpServletRequest)context.getAttribute("javax.servlet.servlet-request");
    
    String loggedInUser = servletRequest.getRemoteUser();
    if (loggedInUser == null) {
      sendInvalidStateResponse(servletRequest, response);
    } else {
      sendRemoteUserResponse(loggedInUser, response);
    }
  }

  /**
   * Reached only when the request URI is not secured, so no remote user is known.
   * Responds with an error instead of an anonymous success, since the client
   * would otherwise wrongly judge itself to be authenticated. The
   * misconfiguration is logged as a warning the first time it is seen.
   */
  private void sendInvalidStateResponse(HttpServletRequest servletRequest, HttpResponse response)
      throws HttpException, IOException {
    String errorMessage = "Server authentication misconfiguration. The URI "
      + servletRequest.getContextPath()+ servletRequest.getServletPath()
      + " should be secured in web.xml.";
    
    synchronized (loggedFirstInvalidState) {
      if (loggedFirstInvalidState == false) {
        loggedFirstInvalidState = new Boolean(true);
        logger.warn(errorMessage);
      }
    }
    
    response.setStatusCode(500);
    response.addHeader("Content-Type", TEXT_PLAIN);
    HttpUtil.setStringEntity(response, errorMessage);
  }

  /**
   * Return the specified userId to the client in the body of a 200 OK response.
   */
  private void sendRemoteUserResponse(String userId, HttpResponse response)
    throws HttpException, IOException {

    response.setStatusCode(200);
    response.addHeader("Content-Type", TEXT_PLAIN);
    HttpUtil.setStringEntity(response, userId);
  }
}
