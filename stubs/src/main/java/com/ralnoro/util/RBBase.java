// Stand-in for the maker's resource bundle base: reads the bundle named by the subclass ("Resources") from the
// subclass's own package.
package com.ralnoro.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class RBBase {

	private final String bundleName;

	protected RBBase(String res) {
		String pkg = getClass().getPackage() == null ? "" : getClass().getPackage().getName() + ".";
		bundleName = pkg + res;
	}

	protected ResourceBundle _getResources() {
		return _getResources(Locale.getDefault());
	}

	private ResourceBundle _getResources(Locale locale) {
		return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, getClass().getClassLoader());
	}

	protected String _getStringResource(String key) {
		return _getStringResource(key, Locale.getDefault());
	}

	/** Returns the key itself when the bundle lacks it. */
	protected String _getStringResource(String key, Locale locale) {
		try {
			return _getResources(locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
