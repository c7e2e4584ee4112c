package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the client's settings and texts by key. A Java system property of the key wins; then,
 * for a realm's scope, the realm's own value; then the caller's default. Keys read without a
 * default fall back to the product's built-in text, or null.
 */
public class PropertyServices {

	/** The product's texts for the keys its callers read without a default. */
	private static final Map<String, String> BUILT_IN = new HashMap<String, String>();

	static {
		BUILT_IN.put("com.privavik.pulse.explorer.support.title", "Support");
		BUILT_IN.put("com.privavik.pulse.explorer.select.user.userid", "User ID");
		BUILT_IN.put("com.privavik.pulse.common.portal.freelance.url", "");
		BUILT_IN.put("com.privavik.pulse.common.portal.freelance.label", "Pulse portal");
		BUILT_IN.put("com.privavik.pulse.launcher.application.name", "Pulse");
	}

	private PropertyServices() {
	}

	/**
	 * Returns the value of the key in the scope, or the given default when it has none.
	 */
	public static String getStringProperty(String key, PropertyScope scope, String def) {
		String value = lookup(key, scope);
		return value != null ? value : def;
	}

	/**
	 * Returns the value of the key in the scope, or the built-in text of the key (null when it has
	 * none).
	 */
	public static String getStringProperty(String key, PropertyScope scope) {
		return getStringProperty(key, scope, BUILT_IN.get(key));
	}

	/**
	 * Returns the value of the key in the scope, or the given default when it has none.
	 */
	public static String getProperty(String key, PropertyScope scope, String def) {
		return getStringProperty(key, scope, def);
	}

	/**
	 * Returns the key's value in the scope read as a boolean ("true" or "false", in any case), or
	 * the given default when it has no such value.
	 */
	public static boolean getProperty(String key, PropertyScope scope, boolean def) {
		return getBooleanProperty(key, scope, def);
	}

	/**
	 * Returns the key's value in the scope read as a boolean ("true" or "false", in any case), or
	 * the given default when it has no such value.
	 */
	public static boolean getBooleanProperty(String key, PropertyScope scope, boolean def) {
		String value = lookup(key, scope);
		if (value == null) {
			return def;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return def;
	}

	/**
	 * Returns the locale texts are shown in: the osgi.nl system property, else the JVM's default
	 * locale, such as "en_US".
	 */
	public static String getDefinedLocale() {
		String nl = System.getProperty("osgi.nl");
		if (nl != null && nl.length() > 0) {
			return nl;
		}
		return Locale.getDefault().toString();
	}

	/**
	 * Returns the system property of the key, else the value of the scope's realm, else null.
	 */
	private static String lookup(String key, PropertyScope scope) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		if (scope instanceof RealmScope) {
			return getRealmValue(((RealmScope) scope).getRealmId(), key);
		}
		return null;
	}

	/**
	 * Returns the realm's own value of the key, or null. The model's Realm carries no settings,
	 * so a realm has no values of its own.
	 */
	private static String getRealmValue(int realmId, String key) {
		return null;
	}
}
