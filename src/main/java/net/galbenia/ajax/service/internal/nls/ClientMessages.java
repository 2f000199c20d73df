package net.galbenia.ajax.service.internal.nls;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.osgi.util.NLS;

/**
 *  Defines methods that map a <code>key</code> to a translated string.
 *  <p>
 *  Translations are looked up in the properties bundle named by
 *  <code>BUNDLE_NAME</code>, using the locales of the client request.
 *  If no translation is found for those locales, the English bundle is used.
 *  A missing key yields <code>!key!</code>, a missing bundle yields
 *  <code>!Missing bundle name!</code>.
 */
public class ClientMessages
{
    private final static String MISSING_BUNDLE = "!Missing bundle {0}!"; //$NON-NLS-1$
    private final static String MISSING_KEY = "!{0}!"; //$NON-NLS-1$
    private final static String BUNDLE_NAME = "net.galbenia.ajax.service.internal.nls.clientmessages"; //$NON-NLS-1$
    /**
     * One LocaleLookupClassLoader per client class loader. Access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static Map<ClassLoader, LocaleLookupClassLoader> cache = new WeakHashMap<ClassLoader, LocaleLookupClassLoader>();

    /**
     * Returns the class corresponding to the given receiver.
     * If the given receiver is already a <code>Class</code>
     * then return the receiver. Otherwise, it is assumed to be
     * an instance of a class, and <code>getClass()</code> is invoked
     * to retrieve the value.
     * @param receiver
     * @return Class
     */
    private static Class<?> getClass(Object receiver) {
    	Class<?> clientClass;
    	if (receiver instanceof Class)
    		clientClass = (Class<?>)receiver;
    	else
    		clientClass = receiver.getClass();
    	return clientClass;    	
    }
    
    /**
     * Returns the appropriate class loader for the given receiver.
     * The <code>receiver</code> can be either a <code>Class</code>
     * or an <code>object</code> instance of that class.
     * @param receiver
     * @return ClassLoader
     */
    private static ClassLoader getClassLoader(Object receiver) {
    	Class<?> clientClass = getClass(receiver);
    	ClassLoader parent = clientClass.getClassLoader();
    	synchronized (cache) {
    		LocaleLookupClassLoader result = cache.get(parent);
    		if (result == null){
        		result = new LocaleLookupClassLoader(parent);
        		cache.put(parent, result);
    		}
    		return result;
    	}
    }

    /**
     * Looks up the string with the given key from the given properties bundle
     * in English.
     */
    private static String getEnglishString(Object receiver, String bundleName, String key) {
    	String result;
    	ClassLoader l = getClassLoader(receiver);
    	try {
    		// Through the wrapping loader, the "_en" lookup resolves to the base properties file.
    		// Because of that, the JVM default locale's bundle is not picked ahead of it.
    		ResourceBundle bundle =  ResourceBundle.getBundle(bundleName, Locale.ENGLISH, l);
    		result = getMessage(key, bundle);
    	} catch (MissingResourceException e)	{
    		result = getMissingBundleMessage(bundleName);
    	}
    	return result;
    }

    /**
     * Returns the resource object with the given key in 
     * the given resource bundle.  If there isn't any value under
     * the given key, the key wrapped in '!' is returned.
     */
    private static String getMessage(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields "!key!", never null.
            return NLS.bind(MISSING_KEY, key);
        }
    }

    private static String getMissingBundleMessage(String bundleName) {
		return NLS.bind(MISSING_BUNDLE, bundleName);
	}

    /**
     * Returns the translation of the given <code>key</code>
     * using the locales of the given request. Returns a default
     * value if the key is not found.
	 * @param key 
     * @return String
     */
    public static String getString(String key, HttpServletRequest servletRequest) {
    	if (key == null)
    		throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
		Enumeration<Locale> locales = servletRequest.getLocales();
    	return getString(ClientMessages.class, BUNDLE_NAME, key, locales);
    }

    /**
     * Finds and returns the string with the given key.
     * The string will be searched for from the given properties bundle, 
     * using the given locales in order.
     */
    private static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales) {
        String result = null;
        ClassLoader l = getClassLoader(receiver);
        ResourceBundle bundle = null;
        try {
        	// getMessage never returns null, so the loop stops after the first locale, and that
        	// locale's bundle decides the result. The English lookup below runs only when the
        	// request yields no locales.
        	while (result == null && locales.hasMoreElements()) {
        		Locale locale = (Locale)locales.nextElement();
            	// getBundle itself falls back through parent locales to the base bundle, not to the
            	// server's default locale, so a MissingResourceException means no bundle was found at all.
            	bundle = ResourceBundle.getBundle(bundleName, locale, l, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
                result = getMessage(key, bundle);
        	}
        } catch (MissingResourceException e) {
            result = getMissingBundleMessage(bundleName);
        }
        //if a message wasn't found, find it in english
        if (result == null )
        	result = getEnglishString(receiver, bundleName, key);
        return result;
    }
    
    private ClientMessages() {
        //cannot be instantiated
    }
}
