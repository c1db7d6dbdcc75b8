package com.ralnoro.web.services.common;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/***************************************************************************
 *                                                                         
 * This class is the utility class to retrieve the resource strings from XE
 *                                                                         
 ***************************************************************************/

public final class RB extends com.ralnoro.util.RBBase {

    /**
     * One shared instance, backed by the "Resources" bundle, serves every static lookup.
     */
    private static RB rb = new RB();

    public RB() {
        super("Resources");
    }

    /**
     * Return a String object from XE. The key is made up of the parameter
     * classKey and subKey.
     * 
     * @param classKey
     *            class identifier
     * @param subKey
     *            resource string id
     * @return String
     */
    public static String getStringResource(String classKey, String subKey) {
        // The two parts are joined with no separator, so classKey must end with its own dot. For
        // example, "WSU.MessageTrace." + "CausedBy.fmt" gives "WSU.MessageTrace.CausedBy.fmt".
        String key = classKey + subKey;
        return rb._getStringResource(key);
    }

    public static String getStringResource(String classKey, String subKey, Locale locale) {
        String key = classKey + subKey;
        return rb._getStringResource(key, locale);
    }

    public static String getStringResource(String key) {
        return rb._getStringResource(key);
    }

    public static String getStringResource(String key, Locale locale) {
        return rb._getStringResource(key, locale);
    }

    public static ResourceBundle getResources() {
        return rb._getResources();
    }
}
