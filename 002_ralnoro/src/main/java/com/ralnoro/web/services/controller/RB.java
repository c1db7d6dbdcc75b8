/*
 * Offers static message lookups over a single RB instance built for the "Resources" bundle, with
 * each call delegating to RBBase's _getStringResource, optionally with a locale. The formatString
 * overloads look up a pattern and fill it with MessageFormat.format, and the fixed-arity forms
 * just pack their arguments into an array.
 */
package com.ralnoro.web.services.controller;

import com.ralnoro.util.RBBase;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {
	/**
	 * {@link RB} reads messages from the "Resources" bundle and formats them.
	 * RBBase does the lookup.
	 */

	private static RB rb = new RB("Resources");

	protected RB(String res) {
		super(res);
	}

	/**
	 * The two keys are joined with no separator, so ("Foo.", "title") looks up "Foo.title".
	 */
	public static String getStringResource(String classKey, String subKey) {
		return rb._getStringResource(classKey + subKey);
	}

	public static String getStringResource(String classKey, String subKey, Locale locale) {
		return rb._getStringResource(classKey + subKey, locale);
	}

	public static String getStringResource(String key) {
		return rb._getStringResource(key);
	}

	/**
	 * Same lookup as getStringResource(key); get(key) below is a third name for it.
	 */
	public static String getString(String key) {
		return rb._getStringResource(key);
	}

	public static String get(String key) {
		return rb._getStringResource(key);
	}

	public static String getStringResource(String key, Locale locale) {
		return rb._getStringResource(key, locale);
	}

	public static String getString(String key, Locale locale) {
		return rb._getStringResource(key, locale);
	}

	public static String get(String key, Locale locale) {
		return rb._getStringResource(key, locale);
	}

	/**
	 * MessageFormat fills {0}, {1} and so on from args, so a pattern "Found {0} rows" with 3 gives
	 * "Found 3 rows"; a single quote in the pattern starts quoted text.
	 */
	public static String formatString(String key, Locale locale, Object[] args) {
		return MessageFormat.format(rb._getStringResource(key, locale), args);
	}

	public static String formatString(String key, Locale locale, Object arg0) {
		return formatString(key, locale, new Object[] { arg0 });
	}

	public static String formatString(String key, Locale locale, Object arg0, Object arg1) {
		return formatString(key, locale, new Object[] { arg0, arg1 });
	}

	public static String formatString(String key, Locale locale, Object arg0, Object arg1, Object arg2) {
		return formatString(key, locale, new Object[] { arg0, arg1, arg2 });
	}

	public static String formatString(String key, Locale locale, Object arg0, Object arg1, Object arg2, Object arg3) {
		return formatString(key, locale, new Object[] { arg0, arg1, arg2, arg3 });
	}

	public static String formatString(String key, Locale locale, Object arg0, Object arg1, Object arg2, Object arg3,
			Object arg4) {
		return formatString(key, locale, new Object[] { arg0, arg1, arg2, arg3, arg4 });
	}

	/**
	 * Without a locale, the lookup is left to RBBase's no-locale form.
	 */
	public static String formatString(String key, Object[] args) {
		return MessageFormat.format(rb._getStringResource(key), args);
	}

	public static String formatString(String key, Object arg0) {
		return formatString(key, new Object[] { arg0 });
	}

	public static String formatString(String key, Object arg0, Object arg1) {
		return formatString(key, new Object[] { arg0, arg1 });
	}

	public static String formatString(String key, Object arg0, Object arg1, Object arg2) {
		return formatString(key, new Object[] { arg0, arg1, arg2 });
	}

	public static String formatString(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		return formatString(key, new Object[] { arg0, arg1, arg2, arg3 });
	}

	public static String formatString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
		return formatString(key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
	}

	/**
	 * Returns the underlying bundle from RBBase for callers that need direct access.
	 */
	public static ResourceBundle getResources() {
		return rb._getResources();
	}
}
