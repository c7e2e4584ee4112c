package com.privavik.pulse2.client.common.internal;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnitFragment;

/**
 * Reads the properties of an installable unit in a given locale. A value starting with "%" names a
 * translated text that the unit (or a fragment attached to it) holds under the key
 * "&lt;locale&gt;.&lt;name&gt;", with "df_LT" as the default locale.
 */
@SuppressWarnings("restriction")
public class IULicenseAndPropertyHelper {

	/** The locale of untranslated texts in p2 metadata. */
	private static final String DEFAULT_LOCALE = "df_LT";

	private IULicenseAndPropertyHelper() {
	}

	/**
	 * Returns the unit's value for the key, translated for the locale when it is a "%" reference;
	 * null when the unit has no such property. A reference with no translation is returned as is.
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, String locale) {
		String value = iu.getProperty(key);
		if (value == null || value.length() <= 1 || value.charAt(0) != '%') {
			return value;
		}
		String name = value.substring(1);
		for (String candidate : localeVariants(locale)) {
			String translated = findTranslation(iu, candidate + '.' + name);
			if (translated != null) {
				return translated;
			}
		}
		return value;
	}

	/**
	 * Returns the locale and its shorter forms, then the default: "de_CH" gives "de_CH", "de",
	 * "df_LT".
	 */
	private static String[] localeVariants(String locale) {
		if (locale == null || locale.length() == 0) {
			return new String[] { DEFAULT_LOCALE };
		}
		int underscore = locale.indexOf('_');
		if (underscore > 0) {
			return new String[] { locale, locale.substring(0, underscore), DEFAULT_LOCALE };
		}
		return new String[] { locale, DEFAULT_LOCALE };
	}

	private static String findTranslation(IInstallableUnit iu, String translatedKey) {
		String result = iu.getProperty(translatedKey);
		if (result != null) {
			return result;
		}
		IInstallableUnitFragment[] fragments = iu.getFragments();
		if (fragments != null) {
			for (IInstallableUnitFragment fragment : fragments) {
				result = fragment.getProperty(translatedKey);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
