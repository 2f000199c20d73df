/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

/** The platform's OAuth provider endpoints, its check-auth and jauth token services, and its current contributor. */
class OAuthServlets {
    private static final OAuthStore STORE = OAuthStore.INSTANCE;

    static String url(HttpServletRequest request) {
        return request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }

    static void form(HttpServletResponse response, String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        response.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
        response.getWriter().write(form.toString());
    }

    private static OAuthMessage message(HttpServletRequest request) throws IOException {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            throw new IOException("The request is not OAuth-signed");
        }
        return new OAuthMessage(request.getMethod(), url(request), OAuthMessage.decodeAuthorization(authorization));
    }

    /** POST: a consumer asks for a request token, with its oauth_callback. */
    static class RequestToken extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                OAuthMessage message = message(request);
                STORE.checkRequestTokenRequest(message);
                OAuthStore.Token token = STORE.newRequestToken(message.getConsumerKey(), message.getParameter(OAuth.OAUTH_CALLBACK));
                form(response, OAuth.OAUTH_TOKEN, token.token, OAuth.OAUTH_TOKEN_SECRET, token.secret, OAuth.OAUTH_CALLBACK_CONFIRMED, "true");
            } catch (IOException | OAuthException e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            }
        }
    }

    /** GET ?oauth_token=: the signed-in user authorizes the request token; back to its callback with the verifier. */
    static class Authorize extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getRemoteUser();
            if (user == null) {
                HostServlets.challenge(response);
                return;
            }
            OAuthStore.Token token = STORE.requestToken(request.getParameter(OAuth.OAUTH_TOKEN));
            String verifier = token == null ? null : STORE.authorize(token.token, user);
            if (verifier == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown request token");
                return;
            }
            String callback = request.getParameter(OAuth.OAUTH_CALLBACK) != null ? request.getParameter(OAuth.OAUTH_CALLBACK) : token.callback;
            if (callback == null || callback.equals("oob")) {
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write(verifier);
                return;
            }
            response.sendRedirect(OAuth.addParameters(callback, OAuth.OAUTH_TOKEN, token.token, OAuth.OAUTH_VERIFIER, verifier));
        }
    }

    /** POST: a consumer exchanges an authorized request token and its verifier for an access token. */
    static class AccessToken extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                OAuthMessage message = message(request);
                OAuthStore.Token requestToken = STORE.checkRequestTokenRequest(message);
                if (requestToken == null) {
                    throw new IOException("No request token");
                }
                OAuthStore.Token token = STORE.exchange(requestToken, message.getParameter(OAuth.OAUTH_VERIFIER));
                form(response, OAuth.OAUTH_TOKEN, token.token, OAuth.OAUTH_TOKEN_SECRET, token.secret);
            } catch (IOException | OAuthException e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            }
        }
    }

    /**
     * POST method, url, authorization[, consumer_key]: who made that request, by its OAuth signature or its
     * BASIC credentials; with a consumer key, an access token of that consumer for the user comes too.
     */
    static class CheckAuth extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String authorization = request.getParameter("authorization");
            String consumerKey = request.getParameter("consumer_key");
            try {
                OAuthStore.Principal principal;
                if (authorization != null && authorization.startsWith("OAuth ")) {
                    principal = STORE.verify(request.getParameter("method"), request.getParameter("url"), authorization);
                } else if (authorization != null && authorization.startsWith("Basic ")) {
                    String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                            StandardCharsets.UTF_8).split(":", 2);
                    List<String> entry = OAuthStore.userEntry(credentials[0]);
                    if (entry == null || credentials.length < 2 || !entry.get(0).equals(credentials[1])) {
                        throw new IOException("Bad credentials");
                    }
                    principal = new OAuthStore.Principal(credentials[0], "", "", OAuthStore.roles(credentials[0]));
                } else {
                    throw new IOException("No credentials");
                }
                if (consumerKey != null && principal.token.isEmpty() && STORE.consumerSecret(consumerKey) != null) {
                    OAuthStore.Token token = STORE.issueAccessToken(consumerKey, principal.user);
                    principal = new OAuthStore.Principal(principal.user, token.token, token.secret, principal.roles);
                }
                form(response, "user_principal", principal.user, "token", principal.token, "token_secret", principal.secret,
                        "roles", String.join(",", principal.roles));
            } catch (IOException | OAuthException | IllegalArgumentException e) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            }
        }
    }

    /** GET: a jauth token for the signed-in user. */
    static class IssueToken extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = STORE.identify(request);
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            form(response, "user_token", STORE.issueUserToken(user));
        }
    }

    /** GET ?user_token=: the user of a jauth token. */
    static class CheckToken extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = STORE.userOfToken(request.getParameter("user_token"));
            if (user == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            form(response, "user_principal", user);
        }
    }

    /** The repository's current contributor: the caller, signed in or OAuth-signed, as JSON. */
    static class CurrentContributor extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = STORE.identify(request);
            if (user == null) {
                response.setHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            response.setContentType("text/json;charset=UTF-8");
            response.getWriter().write("{\"userId\":\"" + user + "\",\"itemId\":\""
                    + UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)) + "\"}");
        }
    }
}
