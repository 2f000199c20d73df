/*
 * Reads the application-level and module-level X-Frame-Options configuration properties once, on
 * activation. Each value is normalized through XFrameOptionsValidator and served by its getter. A
 * missing, empty or invalid value leaves that option null.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.repository.service.AbstractService;

import net.galbenia.ajax.IXFrameOptionsService;

public class XFrameOptionsService extends AbstractService implements IXFrameOptionsService {

    private static final String APP_PROPERTY = "applicationXFrameOptions";
    
    private static final String MODULE_PROPERTY = "moduleXFrameOptions";
    
	/** The normalized value of the application-level property, or null if not set or not valid */
    private volatile String appOption = null;
	
	private volatile String moduleOption = null;
	
	@Override
	protected void activate() {
		super.activate();
		
		// Every exception is swallowed here, so activation still completes. That covers an invalid
		// value and an absent property, since trimming a null fails inside normalizeXFrameOption.
		try {
			String prop = (String)getConfigurationProperty(APP_PROPERTY);
			appOption = XFrameOptionsValidator.normalizeXFrameOption(prop);
		} catch (Exception ex) {
			appOption = null;
		}
		
		try {
			String prop = (String)getConfigurationProperty(MODULE_PROPERTY);
			moduleOption = XFrameOptionsValidator.normalizeXFrameOption(prop);
		} catch (Exception ex) {
			moduleOption = null;
		}		
	}
	
	public String getApplicationXFrameOption() {
		return appOption;
	}

	@Override
	public String getModuleXFrameOption() {
		return moduleOption;
	}
}
