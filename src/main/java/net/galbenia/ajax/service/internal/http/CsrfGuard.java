package net.galbenia.ajax.service.internal.http;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

class CsrfGuard {
  private static final String[] PROGRAMATIC_CLIENTS_USER_AGENTS = new String[] {
    "JazzHttpClient",                // From Jazz .Net http client
    "Jakarta Commons-HttpClient",    // From Jakarta commons http client v3
    "com.ibm.team.repository.transport.client.RestClientConnectionBase" // Jazz 
  };
  
  
  // Headers sent by JQuery and other programmatic clients.
  private static final String[] PROGRAMATIC_CLIENTS_HEADERS = new String[] {
    "X-Requested-With",               // sent for ajax calls via Jquery
    "X-Jazz-CSRF-Prevent"             // sent explicitly
  };

  private static String OAUTH_REDIRECT = "[^?]*web/net.galbenia.ajax.service/oauth/internal/OAuthRedirectPopup.html[?].*";

  static boolean isCsrfSafe(HttpRequest request, String targetUrl) {

    if (isBypassCsrfGuard()){
      return true;
    }
    // Jquery sends these and they should be very hard for an attacker to force to be sent .. 
    for(String programmaticClientHeader : PROGRAMATIC_CLIENTS_HEADERS){
      if (request.getFirstHeader(programmaticClientHeader) != null) {
        return true; 
      }
    }
    // Not in regular browsers.
    Header userAgentHeader = request.getFirstHeader("user-agent");
    if (userAgentHeader != null){
      String userAgent = userAgentHeader.getValue();
      for(String programatticClient : PROGRAMATIC_CLIENTS_USER_AGENTS){
        if (userAgent.indexOf(programatticClient) >= 0){
          return true;
        }
      }
    }

    // See if referrer is from our same domain
    Header refererHeader = request.getFirstHeader("referer");
    if (refererHeader != null){
       try {
          URI refererUri = URI.create(refererHeader.getValue());
          URI incommingUri = URI.create(request.getRequestLine().getUri());
          if (
              refererUri.getPort() == incommingUri.getPort() &&
              incommingUri.getScheme().equals(refererUri.getScheme()) &&
              incommingUri.getHost().equals(refererUri.getHost())
             ){
             return true;
          }           
       }catch(IllegalArgumentException e){
           // eat
       }

    }
    if (targetUrl.matches(OAUTH_REDIRECT)) {
        return true;
    }
    return false;
  }

  static boolean isCsrfSafe(HttpServletRequest request, String targetUrl) {

    if (isBypassCsrfGuard()){
      return true;
    }
    // Jquery sends this header and it should be very hard for an attacker to force to be sent.
    for(String programmaticClientHeader : PROGRAMATIC_CLIENTS_HEADERS){
      if (request.getHeader(programmaticClientHeader) != null) {
        return true; 
      }
    }
    // Not sent by regular browsers.
    String userAgent = request.getHeader("user-agent");
    if (userAgent != null){
      for(String programatticClient : PROGRAMATIC_CLIENTS_USER_AGENTS){
        if (userAgent.indexOf(programatticClient) >= 0){
          return true;
        }
      }
    }
    // Note: any other server side application will have to listed in one of
    // the lists above. 

    // see if referrer is from our same domain
    String refererHeader = request.getHeader("referer");
    if (refererHeader != null){
       try {
          URI refererUri = URI.create(refererHeader);
          URI incommingUri = URI.create(request.getRequestURL().toString());
          if (
              refererUri.getPort() == incommingUri.getPort() &&
              incommingUri.getScheme().equals(refererUri.getScheme()) &&
              incommingUri.getHost().equals(refererUri.getHost())
             ){
             return true;
          }           
       }catch(IllegalArgumentException e){
           // we'll just end up returning false below
       }

    }
    if (targetUrl.matches(OAUTH_REDIRECT)) {
        return true;
    }
    return false;
  }
  
  private static Boolean bypassCsrfGuard = null;
  private static boolean isBypassCsrfGuard(){
	    if (bypassCsrfGuard == null){
	      String mode = System.getProperty("com.ibm.team.repository.service.disableCsrfGuard", "false");
	      bypassCsrfGuard = Boolean.TRUE.toString().equals(mode);
	    }
	    return bypassCsrfGuard;
	    
  }
  
}
