package fidel.client.applet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts the user sees, from fidel/client/applet/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "fidel.client.applet.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A key the bundle lacks comes back as !key!, so the gap shows instead of failing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
