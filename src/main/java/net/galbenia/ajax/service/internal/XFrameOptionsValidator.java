package net.galbenia.ajax.service.internal;

import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class XFrameOptionsValidator extends AbstractConfigurationPropertyValidator {

	private static Messages messages = Messages.getMessages(XFrameOptionsService.class); // $NON-NLS-0$
	
	private static final String DENY = "DENY"; // $NON-NLS-0$
	
	private static final String SAMEORIGIN = "SAMEORIGIN"; // $NON-NLS-0$
	
	private static final String ALLOW_FROM = "ALLOW-FROM"; // $NON-NLS-0$
	
	/**
	 * Returns the canonical normalized form of X-Frame-Options option string.
	 * @throws IllegalArgumentException if the option is invalid
	 */
	static String normalizeXFrameOption(String option) {
		option = option.trim();
		String ucOption = option.toUpperCase();
		
		// an empty option means no value
		if (option.isEmpty()) {
			return null;
		}
		
		if (ucOption.equals(DENY)) {
			return DENY;
		}
		if (ucOption.equals(SAMEORIGIN)) {
			return SAMEORIGIN;
		}
		if (ucOption.startsWith(ALLOW_FROM)) {
			return normalizeAllowFromOption(option);
		}
		
		String errMsg = messages.getClientString("XFrameOptionsValidator.valueXIsNotValue", new Object[] { option }); // $NON-NLS-0$
		throw new IllegalArgumentException(errMsg);
	}
	
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");
	
	/** 
	 * @param option String to validate - must start with Allow-From
	 */
	private static String normalizeAllowFromOption(String option) {
		String[] parts = WHITESPACE.split(option, 2);
		
		if (parts.length != 2) {
			throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl"));
		}
		
		String url = parts[1].trim();
		if (url.isEmpty()) {
			throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl"));
		}
		
		// generate a canonical form
		try {
			new URI(url);
			return ALLOW_FROM + ' ' + url.toString();
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl"), ex);
		}
	}

	@Override
    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean startup) {
		final String pluginID = net.galbenia.ajax.internal.Activator.instance().getBundle().getSymbolicName();

    	Map<String, IStatus> result = new HashMap<String, IStatus>(properties.size());

    	// Need to add an OK status explicitly for every property being validated
    	for (Map.Entry<String, Object> entry : properties.entrySet()) {
    		final String prop = entry.getKey();
    		
    		// First get the String value. All our options are strings
    		final String value = (String)entry.getValue();
    	
    		// Next try to parse the value into an x-frame-options value
    		try {
    			normalizeXFrameOption(value);
    			result.put(prop, new Status(IStatus.OK, pluginID, value));
    		} catch (RuntimeException ex) {
    			// Failed to normalize the frame options value into a valid option
                result.put(prop, new Status(IStatus.ERROR, pluginID, ex.getMessage()));
    		}

        }
        return result;
    }
	
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean startup, Map<String, Object> proposedProperties) {
		return validateProperties(properties, startup);
	}
}
