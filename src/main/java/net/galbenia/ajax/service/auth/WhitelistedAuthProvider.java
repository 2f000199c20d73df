package net.galbenia.ajax.service.auth;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.sso.CookieFilter;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Auth provider used for forwarding the caller's cookies on whitelisted urls 
 *
 */
class WhitelistedAuthProvider extends AuthProvider<WhitelistedAuthProvider.SSOCredentials>{

  static final WhitelistedAuthProvider instance = new WhitelistedAuthProvider();
  
  /**
   * Consider a redirect acceptable if it's to a network address in the whitelist. 
   */
  @Override
  boolean allowRedirect(SSOCredentials credentials, HttpResponse response, HttpContext context) {
    String redirectLocation = response.getFirstHeader("Location").getValue();
    return AjaxServices.isWhitelisted(redirectLocation);
  }
  
  @Override
  public boolean equals(Object obj) {
    return (obj == instance) ? true : false;
  }
  
  /**
   * Returns an instance that holds the remote user's request 
   */
  @Override
  public SSOCredentials getCredentials(RemoteUser user) throws IOException {
    return new SSOCredentials(user.request);
  }

  @Override
   void processRequest(WhitelistedAuthProvider.SSOCredentials credentials, HttpRequest request,
         HttpContext context) throws IOException {
      String targetURL = context.getAttribute("http.target_host")
            + request.getRequestLine().getUri();
      
      // see if we need to strip out some cookies based on their domain/path
      Enumeration<String> cookies = (Enumeration<String>) credentials.request.getHeaders("Cookie");
      request.removeHeaders("Cookie");
      while (cookies.hasMoreElements()) {
         String cookie = cookies.nextElement();
         String filtered = CookieFilter.getInstance().filter(targetURL, cookie);
         AuthenticatingClientService.LOG.trace("Cookie: ", cookie, "\nfiltered to: ", filtered);
         if (filtered != null)
            request.addHeader("Cookie", filtered);
      }
   }
   
   static class SSOCredentials extends Credentials {
      final HttpServletRequest request;
      SSOCredentials(HttpServletRequest request){ this.request = request; }
   }

}
