package com.ralnoro.svcs.security.authentication.clearpass.helper;

/**
 * Builds the cache keys under which a ClearPass user name and password are stored.
 */
public final class ClearPassHelper
{
    public static final String CLEAR_PASS_KEY = "clearpass.key";

    public static final String USER_NAME_SUFFIX = "user";

    public static final String PASSWORD_SUFFIX = "pass";

    private ClearPassHelper()
    {

    }

    /**
     * Builds the cache key of the user name for a ClearPass key.
     *
     * @throws NullPointerException if clearPassKey is <code>null</code>.
     */
    public static String createUserNameKey(String clearPassKey)
    {
        if (clearPassKey == null)
        {
            throw new NullPointerException();
        }
        // For example, key "k" gives "k.user" here and "k.pass" from createPasswordKey.
        StringBuilder keyBldr = new StringBuilder();
        keyBldr.append(clearPassKey);
        keyBldr.append(".");
        keyBldr.append(USER_NAME_SUFFIX);
        return keyBldr.toString();
    }

    /**
     * Builds the cache key of the password for a ClearPass key.
     *
     * @throws NullPointerException if clearPassKey is <code>null</code>.
     */
    public static String createPasswordKey(String clearPassKey)
    {
        if (clearPassKey == null)
        {
            throw new NullPointerException();
        }
        StringBuilder keyBldr = new StringBuilder();
        keyBldr.append(clearPassKey);
        keyBldr.append(".");
        keyBldr.append(PASSWORD_SUFFIX);
        return keyBldr.toString();
    }

}
