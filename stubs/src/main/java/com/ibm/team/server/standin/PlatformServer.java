/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.Servlet;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import net.galbenia.ajax.IXFrameOptionsService;
import net.galbenia.ajax.service.internal.AjaxServices;
import net.galbenia.ajax.service.internal.DynamicResources;
import net.galbenia.ajax.service.internal.XFrameOptionsService;
import net.galbenia.ajax.service.internal.XFrameOptionsValidator;
import net.galbenia.ajax.service.internal.composition.BannerDiscoveryService;
import net.galbenia.ajax.service.internal.composition.BannerEndpointService;
import net.galbenia.ajax.service.internal.composition.CompositionService;
import net.galbenia.ajax.service.internal.composition.IBannerDiscoveryService;
import net.galbenia.ajax.service.internal.composition.adapter.BannerResourceProvider;
import net.galbenia.ajax.service.internal.http.theming.ThemingResourceModule;
import net.galbenia.ajax.service.internal.theming.ThemingService;
import net.galbenia.ajax.service.internal.CompactRenderingService;
import net.galbenia.ajax.service.internal.ProxyService;
import net.galbenia.ajax.service.internal.util.IJFAMProxyWhitelist;

/**
 * The stand-in platform server: Jetty with the platform's BASIC sign-in, an embedded Equinox, the
 * platform services, and the bundle started in it as the platform would start it.
 */
public class PlatformServer {
    static final String REALM = "platform";
    static final String BUNDLE = "net.galbenia.ajax.service";

    /** A class of each bundle that org.eclipse.core.runtime needs, to find its jar. */
    private static final String[] RUNTIME_BUNDLES = { "org.eclipse.core.runtime.Platform", "org.eclipse.core.runtime.IProgressMonitor",
            "org.eclipse.core.runtime.jobs.Job", "org.eclipse.core.runtime.IExtensionRegistry",
            "org.eclipse.core.runtime.preferences.IEclipsePreferences", "org.eclipse.core.runtime.content.IContentTypeManager",
            "org.eclipse.equinox.app.IApplication", "org.osgi.service.prefs.Preferences" };

    private final Properties settings;
    private Server jetty;
    private Framework equinox;
    private File frameworkStorage;
    private Services.HttpClientService httpClient;
    private final HttpServiceAdapter httpService = new HttpServiceAdapter();
    private final RestServices restServices = new RestServices();
    private final Storage storage = new Storage();
    private AjaxServices ajaxServices;
    private net.galbenia.ajax.service.internal.Activator activator;
    private BundleContext bundleContext;
    /** The framework's own classes live in the same bundle here. */
    private final net.galbenia.ajax.internal.Activator frameworkActivator = new net.galbenia.ajax.internal.Activator();

    public PlatformServer(Properties settings) {
        this.settings = settings;
    }

    public void start() throws Exception {
        Settings.set(settings);
        startJetty();
        String publicUrl = "http://" + settings.getProperty("host", "127.0.0.1") + ":" + getPort() + contextPath();
        settings.setProperty("publicUrl", Settings.get("publicUrl", publicUrl));
        setSystemProperty("net.galbenia.ajax.discoveryServiceUrl", Settings.get("discoveryServiceUrl"));
        setSystemProperty("net.galbenia.ajax.frontsideUrl", Settings.get("publicUrl"));
        startEquinox();
        createServices();
        registerHostServlets();

        ajaxServices = new AjaxServices();
        ajaxServices.setHttpService(httpService);
        ajaxServices.setHttpClient(PlatformServices.get(IHttpClientService.class));
        ajaxServices.setWhitelist(PlatformServices.get(IJFAMProxyWhitelist.class));
        ajaxServices.setDistributedDataService(PlatformServices.get(IDistributedDataService.class));
        ajaxServices.setImplicitKeyService(PlatformServices.get(IOAuthImplicitKeyService.class));
        ajaxServices.activate();

        activator = new net.galbenia.ajax.service.internal.Activator();
        activator.start(bundleContext);
    }

    private static void setSystemProperty(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    private String contextPath() {
        String context = settings.getProperty("context", "/jts").trim();
        return context.equals("/") ? "" : context;
    }

    private void startJetty() throws Exception {
        jetty = new Server(new InetSocketAddress(settings.getProperty("host", "127.0.0.1"),
                Integer.parseInt(settings.getProperty("port", "8080").trim())));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setContextPath(contextPath().isEmpty() ? "/" : contextPath());
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("context.init.")) {
                context.setInitParameter(key.substring("context.init.".length()), settings.getProperty(key).trim());
            }
        }
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        // No constraint: sign-in is deferred, so an anonymous request passes and credentials are
        // checked when the application asks who the caller is.
        security.setAuthenticator(new BasicAuthenticator());
        security.setRealmName(REALM);
        // Sign-in checks only the user file named by the users setting, through Jetty's BASIC
        // authenticator; there is no form login or external user registry here.
        security.setLoginService(new HashLoginService(REALM, Settings.get("users")));
        context.setSecurityHandler(security);
        context.addServlet(new ServletHolder(httpService), "/*");
        jetty.setHandler(context);
        jetty.start();
        httpService.setContext(context.getServletContext());
        TeamServiceContext.setServletContext(context.getServletContext());
    }

    private void startEquinox() throws Exception {
        // The framework's storage is a new temporary directory, cleaned on first init and deleted
        // in stop, so no installed bundle or bundle data carries over from one run to the next.
        frameworkStorage = Files.createTempDirectory("standin-osgi").toFile();
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, frameworkStorage.getAbsolutePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.eclipse.core.*,org.eclipse.equinox.*");
        // The parent of the bundles' class loaders is the loader of the framework: the one that also loaded the
        // bundle's classes, under Maven's exec:java as well as on a plain class path.
        config.put("osgi.parentClassloader", "fwk");
        equinox = new EquinoxFactory().newFramework(config);
        equinox.start();
        BundleContext system = equinox.getBundleContext();
        Bundle runtime = null;
        for (String className : RUNTIME_BUNDLES) {
            Bundle bundle = system.installBundle("reference:" + locationOf(Class.forName(className)));
            runtime = runtime == null ? bundle : runtime;
        }
        runtime.start();
        if (Settings.flag("localRepository")) {
            // This bundle holds only a manifest, so com.ibm.team.repository.service can be
            // resolved by symbolic name and version 1.0.0, but none of that bundle's classes or
            // services come with it; the repository services the code hands out are the ones put
            // into PlatformServices.
            markerBundle(system, "com.ibm.team.repository.service").start();
        }
        Bundle bundle = system.installBundle("reference:" + locationOf(AjaxServices.class));
        bundle.start();
        bundleContext = bundle.getBundleContext();
        frameworkActivator.start(bundleContext);
    }

    private static String locationOf(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation().toString();
    }

    /** Installs a bundle that has a manifest and nothing else. */
    private static Bundle markerBundle(BundleContext system, String symbolicName) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        attributes.putValue(Constants.BUNDLE_VERSION, "1.0.0");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        return system.installBundle("standin:" + symbolicName, new ByteArrayInputStream(jar.toByteArray()));
    }

    private void createServices() {
        PlatformServices.clear();
        httpClient = new Services.HttpClientService();
        PlatformServices.put(IHttpClientService.class, httpClient);
        PlatformServices.put(IJFAMProxyWhitelist.class, new Services.ProxyWhitelist());
        PlatformServices.put(IDistributedDataService.class, new Services.DistributedDataService());
        PlatformServices.put(IOAuthImplicitKeyService.class, new Services.ImplicitKeyService());
        PlatformServices.put(IServerDescriptionService.class, new Services.ServerDescription());
        PlatformServices.put(ITransactionService.class, new Services.TransactionService());
        PlatformServices.put(IStorageService.class, storage);
        PlatformServices.put(IAuthenticatingClientService.class, new RestServices.AuthenticatingClient());
        BannerDiscoveryService bannerDiscovery = new BannerDiscoveryService();
        // Activated with an empty property map, so the service sees none of the configuration
        // properties that a declarative-services container would pass to it; ThemingService below
        // is activated the same way.
        bannerDiscovery.activate(new HashMap<String, Object>());
        PlatformServices.put(IBannerDiscoveryService.class, bannerDiscovery);
        XFrameOptionsService frameOptions = new XFrameOptionsService();
        frameOptions.activate(frameOptionsConfiguration());
        PlatformServices.put(IXFrameOptionsService.class, frameOptions);
    }

    /** The X-Frame-Options settings that XFrameOptionsValidator accepts; the others are reported and left out. */
    private static Map<String, Object> frameOptionsConfiguration() {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (String name : new String[] { "applicationXFrameOptions", "moduleXFrameOptions" }) {
            if (Settings.get(name) != null) {
                properties.put(name, Settings.get(name));
            }
        }
        Map<String, org.eclipse.core.runtime.IStatus> statuses = new XFrameOptionsValidator().validateProperties(properties, true);
        for (Map.Entry<String, org.eclipse.core.runtime.IStatus> status : statuses.entrySet()) {
            if (!status.getValue().isOK()) {
                System.err.println("Setting " + status.getKey() + " left out: " + status.getValue().getMessage());
                properties.remove(status.getKey());
            }
        }
        return properties;
    }

    private void registerHostServlets() throws Exception {
        register("/whoami", new HostServlets.WhoAmI());
        register("/rootservices", new HostServlets.RootServices());
        register("/discovery", new HostServlets.Discovery());
        register("/sso-realm", new HostServlets.FormOfSettings("sso_realm_members", "sso.realmMembers",
                "sso_realm_cookie_names", "sso.cookieNames"));
        register("/gadget-providers", new HostServlets.FormOfSettings("gadget_provider_whitelist", "gadget.whitelist",
                "gadget_enable_sso", "gadget.enableSso"));
        register("/oauth-request-token", new OAuthServlets.RequestToken());
        register("/oauth-authorize", new OAuthServlets.Authorize());
        register("/oauth-access-token", new OAuthServlets.AccessToken());
        register("/jauth-check-auth", new OAuthServlets.CheckAuth());
        register("/jauth-issue-token", new OAuthServlets.IssueToken());
        register("/jauth-check-token", new OAuthServlets.CheckToken());
        if (Settings.flag("localRepository")) {
            // without a local repository the bundle registers this path itself
            register("/service/com.ibm.team.repository.common.internal.IContributorRestService/currentContributor",
                    new OAuthServlets.CurrentContributor());
        }
        String infocenter = Settings.get("infocenterRoot");
        if (infocenter != null && infocenter.startsWith(getUrl() + "/")) {
            register(infocenter.substring(getUrl().length()), new HostServlets.InfoCenter());
        }
        if (Settings.flag("localRepository")) {
            register("/storage", new StorageServlets.StorageService(storage));
            register("/query", new StorageServlets.QueryService(storage));
        }
        register("/service", restServices);
        restServices.register(new ProxyService());
        restServices.register(new CompactRenderingService());
        restServices.register(new CompositionService());
        restServices.register(new BannerEndpointService());
        ThemingService theming = new ThemingService();
        theming.activate(new HashMap<String, Object>());
        restServices.register(theming);
        WebModules.Modules modules = new WebModules.Modules();
        modules.add(new DynamicResources());
        modules.add(new BannerResourceProvider());
        modules.add(new ThemingResourceModule());
        register("/modules", modules);
        register("/web", new WebModules.Files());
    }

    private void register(String alias, Servlet servlet) throws Exception {
        httpService.registerServlet(alias, servlet, null, null);
    }

    public int getPort() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** The public URL of the context root, without a trailing slash. */
    public String getUrl() {
        return Settings.get("publicUrl");
    }

    /** The settings the platform runs with; a change shows at once. */
    public Properties getSettings() {
        return settings;
    }

    public HttpServiceAdapter getHttpService() {
        return httpService;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public void stop() throws Exception {
        if (activator != null) {
            activator.stop(bundleContext);
        }
        if (ajaxServices != null) {
            ajaxServices.deactivate();
        }
        if (bundleContext != null) {
            frameworkActivator.stop(bundleContext);
        }
        if (jetty != null) {
            jetty.stop();
        }
        if (httpClient != null) {
            httpClient.close();
        }
        if (equinox != null) {
            equinox.stop();
            equinox.waitForStop(10000);
        }
        if (frameworkStorage != null) {
            Files.walk(frameworkStorage.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /** Starts the platform with the settings file given, and serves until the process ends. */
    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/platform.properties");
        Properties settings = new Properties();
        try (java.io.Reader reader = Files.newBufferedReader(file.toPath())) {
            settings.load(reader);
        }
        for (String[] path : new String[][] { { "users", "users.properties" }, { "infocenter.dir", "infocenter" },
                { "discovery.services", "discovery.xml" } }) {
            String value = settings.getProperty(path[0], path[1]).trim();
            settings.setProperty(path[0], new File(value).isAbsolute() ? value : new File(file.getAbsoluteFile().getParentFile(), value).getPath());
        }
        PlatformServer server = new PlatformServer(settings);
        server.start();
        System.out.println("Platform stand-in serving " + server.getUrl());
        server.jetty.join();
    }

}
