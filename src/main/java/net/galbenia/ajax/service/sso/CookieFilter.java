/*
 * Decides which SSO cookies may travel with outbound server-to-server requests and which gadget
 * URLs may be loaded. Each public check first refreshes a ten-minute cache: it finds a service URI
 * through the discovery service, fetches that URI and parses the form-encoded body into allowed
 * realm hosts and cookie names, or into a gadget whitelist and a gadget-SSO flag. filter then
 * keeps only allowed cookies for hosts whose normalized URI starts with an allowed host. Refreshes
 * run under the instance lock, and plain readers see whole replaced sets through volatile fields.
 */
package net.galbenia.ajax.service.sso;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsGet;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.service.internal.discovery.DiscoveryQuery;
import net.galbenia.ajax.service.internal.discovery.resource.Jauth;
import net.galbenia.ajax.service.internal.discovery.resource.JauthQuery;
import net.galbenia.ajax.service.internal.discovery.resource.OpenSocialEntry;
import net.galbenia.ajax.service.internal.discovery.resource.OpenSocialQuery;
import net.galbenia.ajax.service.internal.util.HttpUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * For server to server SSO, filters cookies given a host or URL. Also filters and tests gadgets URLs.
 */
public class CookieFilter implements ICookieFilter {
	private static final Log LOG = LogFactory.getLog(CookieFilter.class);

	/**
	 * Connect timeout in milliseconds (15 s), set on the lazily built HTTP client in
	 * initHttpClient.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int CACHE_TIMEOUT = 10 * 60 * 1000; // 10 minutes
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded ";

	/**
	 * Parameter names looked up in the parsed response bodies; a missing key empties the matching
	 * set or turns the gadget-SSO flag off.
	 */
	private static final String KEY_REALM_MEMBERS = "sso_realm_members";
	private static final String KEY_COOKIE_NAMES = "sso_realm_cookie_names";
	private static final String KEY_GADGET_WHITELIST = "gadget_provider_whitelist";
	private static final String KEY_ENABLE_GADGET_SSO = "gadget_enable_sso";

	private static final String URL_ENCODED_SPACE = "%20";
	private static final String UTF_8 = "UTF-8";

	/**
	 * Single shared instance; the constructor is private, so getInstance is the only way to obtain
	 * it.
	 */
	private static final CookieFilter s_instance = new CookieFilter();

	/**
	 * Found through discovery on the first refresh that succeeds, then reused for the life of the
	 * instance; lookup is retried on each refresh only while still null.
	 */
	private volatile String m_ssoAuthRealmServiceUri = null;
	private volatile String m_gadgetWhiteListUri = null;

	/**
	 * Sets are never mutated after assignment, only replaced whole, so readers can iterate them
	 * without the lock.
	 */
	private volatile Set<String> m_gadgetWhitelist = Collections.<String> emptySet();
	private volatile boolean m_sendGadgetsSSOCookies = false; //default is false

	private volatile Set<String> m_allowedHosts = Collections.<String> emptySet();
	private volatile Set<String> m_allowedCookies = Collections.<String> emptySet();
	/**
	 * Time of the last refresh attempt in epoch milliseconds; 0 means never attempted and forces
	 * the next check to fetch.
	 */
	private volatile long m_lastCacheAuthRealm = 0;
	private volatile long m_lastCacheGadgetWhitelist = 0;

	private volatile JazzHttpClient m_httpClient = null;
	private volatile HttpContext m_httpContext = null;

	private CookieFilter() {
		super();
	}

	public static CookieFilter getInstance() {
		return s_instance;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.oauth.ICookieFilter#filter(java.lang.String, java.lang.String)
	 */
	public String filter(String host, String cookieHeader) {
		// Only whether a cookie header was passed is logged; cookie values never reach the log.
		if (LOG.isDebugEnabled())
			LOG.debug("filter: host: " + host + "; cookies: " + (cookieHeader == null ? "null" : "[redacted]"));
		if (BootstrapProperties.getDiscoveryServiceUrl() == null) {
			LOG.debug("filter result: null (discoveryService==null)");
			return null;
		}
		if (cookieHeader == null) {
			LOG.debug("filter result: null (cookieHeader==null)");
			return null;
		}
		if (host == null) {
			LOG.debug("filter result: null (targetUri==null)");
			return null;
		}

		// Must run before isAllowedHost and getAllowedCookies so they read the current realm data;
		// if the refresh fails, the previous sets stay in use.
		checkAuthRealmService();
		if (!isAllowedHost(host)) {
			LOG.debug("filter result: null (targetURI not a member of SSO realm)");
			return null;
		}

		Set<String> allowedCookies = getAllowedCookies();
		StringBuffer buf = null;
		// Splits on ';' plus any following whitespace. With allowed names {A, C}, "A=1; B=2;C=3"
		// gives "A=1; C=3"; if nothing matches, the result is null, not an empty string.
		for (String cookie : cookieHeader.split(";\\s*")) {
			String split[] = cookie.split("=");
			// split[0] is the cookie name; a bare "flag" with no '=' is matched as name "flag",
			// while "=" alone yields an empty array and is skipped.
			if (split != null && split.length > 0 && allowedCookies.contains(split[0])) {
				if (buf == null)
					buf = new StringBuffer();
				else
					buf.append("; ");
				buf.append(cookie);
			}
		}
		if (LOG.isDebugEnabled())
			LOG.debug("filter result: " + (buf == null ? "null" : "[redacted]"));

		return (buf == null) ? null : buf.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.oauth.ICookieFilter#resetCache()
	 */
	public void resetCache() {
		// Only the realm timestamp is cleared, so the next filter call refetches and appends
		// resetCache=true; the gadget whitelist keeps its own timer.
		m_lastCacheAuthRealm = 0;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.oauth.ICookieFilter#filterGadget(java.lang.String, java.lang.String)
	 */
	public String filterGadget(String host, String cookies) {
		// Gadget cookies need both the SSO flag from the whitelist service and the realm host
		// check inside filter; a failed or missing flag means no cookies.
		checkGadgetWhitelist(); // refreshes the gadget whitelist and the gadget SSO flag
		if (!(m_sendGadgetsSSOCookies)) {
			return null;
		}
		return filter(host, cookies);//if its an allowed host, then send the cookies
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.jfs.app.util.oauth.ICookieFilter#isGadgetWhitelisted(java.lang.String)
	 */
	public boolean isGadgetWhitelisted(String gadgetURI) {
		LOG.debug("isGadgetWhitelisted: " + gadgetURI);
		if (BootstrapProperties.getDiscoveryServiceUrl() == null) {
			LOG.debug("isGadgetWhitelisted result: false (discoveryService null)");
			return false;
		}
		// Reduced to scheme, host, port and path, so query strings and fragments play no part in
		// the prefix tests below.
		gadgetURI = normalizeUri(gadgetURI);
		if (gadgetURI == null) {
			LOG.debug("isGadgetWhitelisted result: false (gadgetUri null or invalid)");
			return false;
		}
		
		// allow gadgets that are exported by this server
		String frontsideUrl = normalizeUri(BootstrapProperties.getFrontsideUrl());
		if (frontsideUrl != null && gadgetURI.startsWith(frontsideUrl)) {
			LOG.debug("isGadgetWhitelisted result: true (from this server)");
			return true;
		}
		
		// allow friends gadgets
		if (FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(gadgetURI) != null) {
			LOG.debug("isGadgetWhitelisted result: true (friend)");
			return true;
		}
		
		checkGadgetWhitelist();
		// An empty whitelist, including one left empty because the service could not be read or
		// has no entry, lets every gadget through.
		if (getGadgetWhitelist().size() == 0) {
			LOG.debug("isGadgetWhitelisted result: true (no whitelist defined)");
			return true;
		}
		for (String whiteListItem : getGadgetWhitelist()) {
			if (gadgetURI.indexOf(whiteListItem) == 0) {
				LOG.debug("isGadgetWhitelisted result: true (whitelist)");
				return true;
			}
		}
		
		LOG.debug("isGadgetWhitelisted result: false");
		return false;
	}

	/**
	 * Synchronized so concurrent callers cannot start overlapping refreshes; one that arrives
	 * during a fetch waits, then returns at once because the timestamp is already fresh.
	 */
	private synchronized void checkAuthRealmService() {

		long now = System.currentTimeMillis();

		if (now - m_lastCacheAuthRealm < CACHE_TIMEOUT)
			return;

		boolean resetCache = m_lastCacheAuthRealm == 0; // first time?
		// The timestamp is set before the fetch, so a failed fetch is not retried until ten
		// minutes later (600000 ms).
		m_lastCacheAuthRealm = now;
		initHttpClient();

		if (m_ssoAuthRealmServiceUri == null)
			m_ssoAuthRealmServiceUri = readSsoAuthRealmServiceUri();

		LOG.debug("checkAuthRealm: " + m_ssoAuthRealmServiceUri);
		if (m_ssoAuthRealmServiceUri == null)
			return;

		String queryUrl = m_ssoAuthRealmServiceUri;
		if (resetCache) {
			// add resetCache=true if first time through
			queryUrl += "?resetCache=true";
		}

		HttpResponse response = null;
		try {
			// Get Auth Realm Service data, parse, and set our private fields.
			response = m_httpClient.execute(new JfsGet(queryUrl, CONTENT_TYPE), m_httpContext);
			// Check to see if we have been Not Authorized
			if (hasNotAuthorizedHeader(response)) {
				LOG.warn("Internal error: Unable to read SsoAuthRealm: " + queryUrl
						+ ", The user not authorized: receiving X-com-ibm-team-repository-web-auth-msg"
						+ ":authrequired");
				return;
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LOG.warn("Internal error: Unable to read SsoAuthRealm: " + queryUrl + 
							", HTTP status code:" + response.getStatusLine().getStatusCode() + 
							": " + response.getStatusLine().getReasonPhrase());
				return;
			}
			// The entity is buffered before reading; lines are joined without separators, which
			// suits the single-line form-encoded body.
			BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());
			BufferedReader reader = new BufferedReader(new InputStreamReader(buf.getContent(), UTF_8));

			StringBuffer responseBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null)
				responseBuffer.append(line);
			
			Map<String, List<String>> queryResponse = parseQueryParameters(responseBuffer.toString());
			setAllowedHosts(queryResponse.get(KEY_REALM_MEMBERS));
			setAllowedCookies(queryResponse.get(KEY_COOKIE_NAMES));
		} catch (ThreadDeath td) {
			throw td;

		} catch (Throwable t) {
			logException("Internal error: Unable to read SsoAuthRealm:" + queryUrl, t);

		} finally {
			// Releases the response on every path, including the early returns for auth and status
			// failures.
			HttpResponseUtil.finalize(response);
		}
	}
	
	/**
	 * Same cache, fetch and parse sequence as checkAuthRealmService, but the first fetch never
	 * adds resetCache=true and resetCache() does not touch this timer.
	 */
	private synchronized void checkGadgetWhitelist() {

		long now = System.currentTimeMillis();

		if (now - m_lastCacheGadgetWhitelist < CACHE_TIMEOUT)
			return;
		m_lastCacheGadgetWhitelist = now;
		initHttpClient();

		if (m_gadgetWhiteListUri == null)
			m_gadgetWhiteListUri = readGadgetWhitelistUri();

		LOG.debug("checkGadgetWhitelist: " + m_gadgetWhiteListUri);
		if (m_gadgetWhiteListUri == null)
			return;

		HttpResponse response = null;
		try {
			// Get the whitelist service data, parse, and set whitelist and
			// boolean field.
			response = m_httpClient.execute(new JfsGet(m_gadgetWhiteListUri, CONTENT_TYPE), m_httpContext);
			// Check to see if we have been Not Authorized
			if (hasNotAuthorizedHeader(response)) {
				LOG.warn("Internal error: Unable to read gadget provider whitelist: " + m_gadgetWhiteListUri
						+ ", The user not authorized: receiving X-com-ibm-team-repository-web-auth-msg"
						+ ":authrequired");
				return;
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LOG.warn("Internal error: Unable to read gadget provider whitelist: " + m_gadgetWhiteListUri + 
							", HTTP status code:" + response.getStatusLine().getStatusCode() +
							": " + response.getStatusLine().getReasonPhrase());
				return;
			}
			BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());
			BufferedReader reader = new BufferedReader(new InputStreamReader(buf.getContent(), UTF_8));
			
			StringBuffer responseBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null)
				responseBuffer.append(line);
			
			Map<String, List<String>> queryResponse = parseQueryParameters(responseBuffer.toString());
			setGadgetWhitelist(queryResponse.get(KEY_GADGET_WHITELIST));
			setEnableGadgetSSO(queryResponse.get(KEY_ENABLE_GADGET_SSO));
		} catch (ThreadDeath td) {
			throw td;

		} catch (Throwable t) {
			logException("Internal error: Unable to read gadget whitelist:" + m_gadgetWhiteListUri, t);

		} finally {
			HttpResponseUtil.finalize(response);
		}
	}
	
	/**
	 * Builds the client once, overriding its parameter factory to add the connect timeout; the
	 * context is created alongside and shared by every request.
	 */
	private synchronized void initHttpClient() {

		if (m_httpClient == null) {
			m_httpClient = new JazzHttpClient(){
				protected HttpParams createHttpParams() {
					HttpParams httpParams = super.createHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
					return httpParams;
				}
			};
			m_httpContext = m_httpClient.createDefaultHttpContext();
		}
	}

	private String readSsoAuthRealmServiceUri() {
		try {
			// Queries discovery for the JAuth service type and binds the returned XML to
			// JauthQuery; the client must already exist, which both callers ensure through
			// initHttpClient.
			InputStream stream = DiscoveryQuery.query(m_httpClient, m_httpContext, "http://galbenia.net/xmlns/foundation/1.0/JAuth");
			JauthQuery query = (JauthQuery) (new BindingFactory()).createBinding(JauthQuery.class, stream);
			List<Jauth> jauths = query.getJauths();

			if (jauths.size() == 0) {
				LOG.warn("An invalid server configuration was detected: There was no authentication service "
						+ "jfs:JAuth found in discovery.");
				return null;
			}
			// With several entries only a warning is logged and the first entry is used.
			if (jauths.size() != 1)
				LOG.warn("An invalid server configuration was detected: More than on "
						+ "jfs:JAuth was found in the discovery service.");
			return jauths.get(0).getSsoAuthRealm();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			logException("Unable to read sso auth realm service uri:", t);
		}
		return null;
	}
	
	private String readGadgetWhitelistUri() {
		try {
			// Same discovery pattern as readSsoAuthRealmServiceUri, but for the OpenSocial entry,
			// whose gadget-provider URI becomes the whitelist service address.
			InputStream stream = DiscoveryQuery.query(m_httpClient, m_httpContext, "http://galbenia.net/xmlns/foundation/1.0/OpenSocial");
			OpenSocialQuery query = (OpenSocialQuery) (new BindingFactory()).createBinding(OpenSocialQuery.class, stream);
			List<OpenSocialEntry> entries = query.getEntries();

			if (entries.size() == 0) {
				LOG.warn("An invalid server configuration was detected: There was no authentication service "
						+ "jfs:OpenSocial found in discovery.");
				return null;
			}
			if (entries.size() != 1)
				LOG.warn("An invalid server configuration was detected: More than on "
						+ "jfs:OpenSocial was found in the discovery service.");
			return entries.get(0).getOpenSocialGadgetProviders();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			logException("Unable to read GadgetWhitelistUri uri:", t);
		}
		return null;
	}

	private boolean isAllowedHost(String targetHost) {

		targetHost = normalizeUri(targetHost);
		if (targetHost == null)
			return false;

		Set<String> allowHosts = getAllowedHosts();
		for (Iterator<String> it = allowHosts.iterator(); it.hasNext();)
			if (targetHost.startsWith(it.next()))
				return true;

		return false;
	}

	private void setGadgetWhitelist(List<String> whitelist) {

		if (whitelist == null) {
			m_gadgetWhitelist = Collections.<String> emptySet();
			LOG.debug("setGadgetWhitelist: null");
			return;
		}

		// Entries that fail normalizeUri are dropped with a warning rather than failing the whole
		// update.
		HashSet<String> newHosts = new HashSet<String>();
		for (String r : parseCommaLists(whitelist)) {
			r = normalizeUri(r);
			if (r != null)
				newHosts.add(r);
		}

		m_gadgetWhitelist = newHosts;
		if (LOG.isDebugEnabled())
			LOG.debug("setGadgetWhitelist: " + commaList(m_gadgetWhitelist));
	}
	
	private void setEnableGadgetSSO(List<String> gadgetSSO) {

		if(gadgetSSO == null || gadgetSSO.size() == 0) {
			m_sendGadgetsSSOCookies = false;
			LOG.debug("setEnableGadgetSSO: null or empty");
			return;
		}
		
		// Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
		// including an empty value, turns gadget SSO off.
		if(gadgetSSO.size() > 1) LOG.warn("More than one : " + KEY_ENABLE_GADGET_SSO + " in was found using the first."); 
			
		m_sendGadgetsSSOCookies = Boolean.parseBoolean(gadgetSSO.get(0));
		
	}

	private Set<String> getGadgetWhitelist() {

		return m_gadgetWhitelist;
	}

	private void setAllowedHosts(List<String> hosts) {

		if (hosts == null) {
			m_allowedHosts = Collections.<String> emptySet();
			LOG.debug("setAllowedHosts: null");
			return;
		}

		HashSet<String> newHosts = new HashSet<String>();
		for (String r : parseCommaLists(hosts)) {
			r = normalizeUri(r);
			if (r != null)
				newHosts.add(r);
		}

		m_allowedHosts = newHosts;
		if (LOG.isDebugEnabled())
			LOG.debug("setAllowedHosts: " + commaList(m_allowedHosts));
	}

	private Set<String> getAllowedHosts() {

		return m_allowedHosts;
	}

	private void setAllowedCookies(List<String> cookies) {

		if (cookies == null) {
			m_allowedCookies = Collections.<String> emptySet();
			LOG.debug("setAllowedCookies: null");
			return;
		}

		// Cookie names are stored as given, without URI normalization, and are compared exactly in
		// filter.
		m_allowedCookies = parseCommaLists(cookies);
		if (LOG.isDebugEnabled())
			LOG.debug("setAllowedCookies: " + commaList(m_allowedCookies));
	}

	private Set<String> getAllowedCookies() {

		return m_allowedCookies;
	}
	
	/**
	 * Returns the HttpHost URI for the parsed URI plus its raw path, or null when the string is
	 * null, not a valid URI, or has no host HttpUtil can derive.
	 */
	private static String normalizeUri(String hostStr) {

		if (hostStr == null)
			return null;
		try {
			URI uri = new URI(hostStr);
			HttpHost host = HttpUtil.getHostForUri(uri);
			if (host == null) {
				LOG.warn("normalizeUri: invalid URI: " + hostStr);
				return null;
			}

			// A URI with no path gives just the host part, which then prefix-matches every path on
			// that host.
			return host.toURI() + uri.getPath();			
		} catch (URISyntaxException e) {
			LOG.warn("normalizeUri: invalid URI: " + hostStr, e);
		}
		return null;
	}
	
	private static String decodeUri(String uri) {
		if (uri == null)
			return null;
		try {
			// Input "a+b%2Cc" decodes to "a b,c"; on an unsupported encoding the string is
			// returned after the space replacement but otherwise undecoded.
			uri = uri.replace(URL_ENCODED_SPACE, "+");
			return URLDecoder.decode(uri, UTF_8);
		} catch (UnsupportedEncodingException e) {
			LOG.warn("decodeUri : error decoding URI: "+uri,e);
		}
		//TODO: this may need to be a crash
		return uri;
	}

	/**
	 * Splits each value on commas, drops empty pieces and removes duplicates: ["a,,b", "b"] gives
	 * {a, b}. A null list gives an immutable empty set.
	 */
	private static Set<String> parseCommaLists(List<String> commaLists) {

		if (commaLists == null)
			return Collections.<String> emptySet();

		HashSet<String> set = new HashSet<String>();
		for (String r : commaLists)
			for (String k : r.split(","))
				if (k.length() > 0)
					set.add(k);
		return set;
	}

	/**
	 * Parse a query string into a map of parameters.
	 *  - handles parameters without values (e.g. /path?a=b&c&d=e is perfectly valid)
	 *  - doesn't discard instances of the same parameter name
	 */
	private static Map<String, List<String>> parseQueryParameters(String query) {

		// Keys are kept as written; only values pass through decodeUri, so an encoded comma in a
		// value is split later by parseCommaLists.
		if (query == null || query.length() == 0)
			return Collections.<String, List<String>> emptyMap();

		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		
		String[] split = query.split("&");
		for (String kvString : split) {
			if (kvString.length() == 0)
				continue;
			// kv[1] becomes the value and any further '='-separated pieces are ignored; "c" and
			// "c=" both yield an empty string value.
			String[] kv = kvString.split("=");
			if (kv == null || kv.length == 0)
				continue;
 
			String key = kv[0];
			String value;
			
			if (kv.length > 1)
				value = decodeUri(kv[1]);
			else
				value = "";
			
			// Repeated keys accumulate in order, so "k=a&k=b" gives k → [a, b].
			if (!ret.containsKey(key))
				ret.put(key, new ArrayList<String>());
			
			ret.get(key).add(value);
		}
		return ret;
	}

	/**
	 * Joins with ", " for debug output; an empty collection gives "".
	 */
	private static String commaList(Collection<String> list) {

		StringBuffer b = null;
		for (String r : list) {
			if (b == null) {
				b = new StringBuffer();
			} else
				b.append(", ");
			b.append(r);
		}
		return (b == null) ? "" : b.toString();
	}

	/**
	 * Only the first header of that name is checked, and only the exact value "authrequired"
	 * counts as not authorized.
	 */
	private static boolean hasNotAuthorizedHeader(HttpResponse response) throws IOException {
		// Test the returned headers to see the value of the auth message header.
		// If it returns a value of "authrequired" then this request has not been
		// authorized.
		Header header = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
		if (header == null) {
			return false;
		}
		return "authrequired".equals(header.getValue());
	}

	/**
	 * The warning carries only the message text; the stack trace goes to debug level.
	 */
	private static void logException(String msg, Throwable t) {

		LOG.warn(msg + ": " + t.getLocalizedMessage());
		LOG.debug(msg, t);
	}
	
	/**
	 * Tests gadget whitelisting; returns true if all checks pass.
	 */
	public static boolean test() {
		// The friend case builds its URL from the discovery service URL, so it passes only if that
		// server is a configured friend or otherwise whitelisted.
		String local_gadget = BootstrapProperties.getFrontsideUrl() + "/gadgets/gadgets.xml";
		String friend_gadget = BootstrapProperties.getDiscoveryServiceUrl() + "/gadgets/gadgets.xml";
		String good_gadget = "https://goodserver.com/gadgets/gadget.xml";
		String bad_gadget1 = "http://badserver.com/gadgets/gadget.xml";
		// Differs from good_gadget only in scheme, so it checks that the prefix test covers the
		// scheme as well as the host.
		String bad_gadget2 = "http://goodserver.com/gadgets/gadget.xml";
		int fail = 0;
		
		LOG.warn("CookieFilter testing started");
		
		if (!getInstance().isGadgetWhitelisted(local_gadget)) {
			LOG.warn("Local gadget failed");
			fail++;
		}

		if (!getInstance().isGadgetWhitelisted(friend_gadget)) {
			LOG.warn("Friend gadget failed");
			fail++;
		}

		if (!getInstance().isGadgetWhitelisted(good_gadget)) {
			LOG.warn("Good gadget failed");
			fail++;
		}
		
		if (getInstance().isGadgetWhitelisted(bad_gadget1)) {
			LOG.warn("Bad gadget 1 failed");
			fail++;
		}
		
		if (getInstance().isGadgetWhitelisted(bad_gadget2)) {
			LOG.warn("Bad gadget 2 failed");
			fail++;
		}
		
		LOG.warn("testing finished: " + (fail == 0 ? " all passed" : Integer.toString(fail) + " failed"));
		
		// True only when all five checks gave the expected result.
		if (fail == 0) {
			return true;
		}
		return false;
	}
}
