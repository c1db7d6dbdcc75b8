/*
 * Returns a CAS-authenticated user's cached user name and password, optionally salted and then
 * encoded or public-key encrypted according to request parameters. handleRequestInternal reads the
 * assertion, getCredentials looks up the pair in the shared map using keys built from the
 * principal's clearpass.key attribute, and protectCredentials rewrites that pair in place before
 * it goes into the success view's model. Without an assertion the failure view is returned with a
 * description. A missing required parameter, an encoding error or a crypto error is logged and
 * rethrown as IllegalStateException.
 */
package com.ralnoro.svcs.security.authentication.clearpass;

import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;
import com.ralnoro.util.BASE64;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Spring MVC Controller that handles ClearPass requests, returning the cached credentials
 * of the authenticated user, optionally encoded or encrypted.
 *
 */
public final class ClearPassController
    extends AbstractController
{
    public static final String USER_NAME_SUFFIX = "user";

    public static final String PASSWORD_SUFFIX = "pass";

    /**
     *  The name of the default service failure view.
     */
    private static final String DEFAULT_SERVICE_FAILURE_VIEW_NAME = "protocol/clearPass/clearPassFailure";

    /**
     *  The name of the default service success view.
     */
    private static final String DEFAULT_SERVICE_SUCCESS_VIEW_NAME = "protocol/clearPass/clearPassSuccess";

    private static final String MODEL_CLEARPASS = "credentials";

    private static final String MODEL_USER_NAME = "userName";

    private static final String MODEL_FAILURE_DESCRIPTION = "description";

    private static final String QUERY_PARAM_SECURITY = "security";

    private static final String QUERY_PARAM_ENCODING = "encoding";

    private static final String QUERY_PARAM_KEY = "key";

    /**
     *  The name of the query parameter that supplies the salt value.
     */
    private static final String QUERY_PARAM_SALT = "salt";

    private static final String QUERY_PARAM_ALGORITHM = "algorithm";

    private static final String QUERY_PARAM_TRANSFORM = "transform";

    /**
     *  The value of the security query parameter that indicates that the response will be encrypted.
     */
    private static final String SECURITY_ENCRYPT = "encrypt";

    /**
     *  The value of the security query parameter that indicates that the response will be encoded.
     */
    private static final String SECURITY_ENCODE = "encode";

    /**
     *  Prefix of an encrypted credential value.
     */
    private static final String CLEAR_PASS_ENCRYPT_TAG = "{sas-clearpass-encrypt}";

    private static final Logger LOGGER = Logger.getLogger(ClearPassController.class);

    /**
     * Charset used to turn the salted strings into bytes before encryption.
     */
    private static final Charset UTF8 = Charset.forName("utf8");

    /**
     * Default view names, replaceable through the setters and read on each request.
     */
    private String successView = DEFAULT_SERVICE_SUCCESS_VIEW_NAME;

    private String failureView = DEFAULT_SERVICE_FAILURE_VIEW_NAME;

    /**
     * Shared map supplied by the constructor, holding entries under keys built by ClearPassHelper;
     * this class only reads it, and only while holding its monitor.
     */
    private final Map<String, String> credentialsCache;

    public ClearPassController(Map<String, String> credentialsCache) {
    	this.credentialsCache = credentialsCache;
    }
    
    public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	// The assertion is read from this request attribute; when it is absent the request falls
    	// through to the failure view.
    	Assertion assertion = (Assertion)request.getAttribute( "_const_cas_assertion_" );
    	
        if (assertion != null) {
          String[] credentials = getCredentials(assertion);
          // protectCredentials overwrites the array elements, so the model below receives the
          // protected values, or the plain ones when no security parameter is sent.
          protectCredentials(credentials, request);
          Map<String, String> modelMap = new HashMap<String, String>();
          modelMap.put(MODEL_USER_NAME, credentials[0]);
          modelMap.put(MODEL_CLEARPASS, credentials[1]);
          return new ModelAndView(successView, modelMap);
        }
        
        String httpMethod = request.getMethod();
        
      	// Only log if debug mode is enabled and the request is a GET
    	if( "GET".equals( httpMethod ) && LOGGER.isDebugEnabled() )
    	{
    	  LOGGER.debug("handling request with no CAS assertion - returning failure view");
    	}

        return returnError("No authentication information provided.");
    }

    protected ModelAndView returnError(String description) {
        ModelAndView mv = new ModelAndView(failureView);
        mv.addObject(MODEL_FAILURE_DESCRIPTION, description);
        return mv;
    }

    /**
     *  Sets the name of the success view.
     *
     *  @param  successView the name of the success view.
     */
    public void setSuccessView(String successView)
    {
        this.successView = successView;
    }

    /**
     *  Sets the name of the failure view.
     *
     *  @param  failureView the name of the failure view.
     */
    public void setFailureView(String failureView)
    {
        this.failureView = failureView;
    }

    protected String[] getCredentials(Assertion assertion) {
        if (LOGGER.isDebugEnabled()) {
          String name = assertion.getPrincipal().getName();
          LOGGER.debug("handling request for user " + name);
        }
        
        // The attribute value is cast to String, so a value of another type there throws
        // ClassCastException.
        String clearPassKey = (String)assertion.getPrincipal().getAttributes().get(ClearPassHelper.CLEAR_PASS_KEY);
        if (StringUtils.hasText(clearPassKey)) {
          // For a key "k1" these become "k1.user" and "k1.pass".
          String userNameKey = ClearPassHelper.createUserNameKey(clearPassKey);
          String passwordKey = ClearPassHelper.createPasswordKey(clearPassKey);
          // Both reads happen under the map's monitor, so they form one consistent pair with
          // respect to writers that lock the same map.
          synchronized (credentialsCache) {
          	String userName = credentialsCache.get(userNameKey);
          	String password = credentialsCache.get(passwordKey);
          	// Only a complete pair is returned; if either value is absent the method falls through
          	// to the empty pair.
          	if (userName != null && password != null) {
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("retrieved user name " + userName);
              }
              return new String[]{userName, password};
          	}
          }
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("did not find credentials - returning empty response");
          }
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("did not find key - returning empty response");
          }
        }
        // Empty strings rather than nulls, so the model always gets non-null values and
        // protectCredentials can detect the empty case.
        return new String[]{"", ""};
    }

    private static void protectCredentials(String[] creds, HttpServletRequest request) {
        String security = getRequestParam(request, QUERY_PARAM_SECURITY, false);
        if (security == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("no security parameter on request - returning response in the clear");
          }
          return;
        }
        // When both values are blank, nothing is salted or transformed and the salt parameter is
        // not required; if only one is blank, both are still processed.
        if  ((creds[0] == null || creds[0].trim().length() == 0)
            && (creds[1] == null || creds[1].trim().length() == 0)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("response is empty - skipping encryption/encoding");
            }
            return;
        }

        // The salt is required once security is requested; an empty salt leaves the values
        // unsalted before the transformation.
        String salt = getRequestParam(request, QUERY_PARAM_SALT, true);

        // The user name gets the salt as a prefix and the password gets the reversed salt, e.g.
        // salt "ab", user "u" and password "p" give "abu" and "bap".
        String user = salt + creds[0];
        String pwd = reverse(salt) + creds[1];
        if (SECURITY_ENCODE.equals(security)) {
          if (LOGGER.isDebugEnabled()) {
            // The encoding name is read here only for logging; encodeString reads it again as a
            // required parameter.
            String algorithm = getRequestParam(request, QUERY_PARAM_ENCODING, false);
            LOGGER.debug("encoding response with " + algorithm);
          }
          creds[0] = encodeString(user, request);
          creds[1] = encodeString(pwd, request);
        } else if (SECURITY_ENCRYPT.equals(security)) {
          if (LOGGER.isDebugEnabled()) {
            String algorithm = getRequestParam(request, QUERY_PARAM_TRANSFORM, false);
            LOGGER.debug("encrypting response with " + algorithm);
          }
          creds[0] = encryptString(user, request);
          creds[1] = encryptString(pwd, request);
        } else {
          // Any security value other than encode or encrypt aborts the request with
          // IllegalStateException.
          String msg = "unexpected security parameter value " + security;
          LOGGER.error(msg);
          throw new IllegalStateException(msg);
        }
    }

    private static String encodeString(String string, HttpServletRequest request) {
        try {
            String algorithm = getRequestParam(request, QUERY_PARAM_ENCODING, true);
            return SasPasswordString.encode(algorithm, string);
        } catch (SasPasswordEncodingException spee) {
          LOGGER.error("unable to encode response", spee);
            throw new IllegalStateException(spee);
        }
    }

    private static String encryptString(String string, HttpServletRequest request) {
        byte[] data = string.getBytes(UTF8);
        String key = getRequestParam(request, QUERY_PARAM_KEY, true);
        String algorithm = getRequestParam(request, QUERY_PARAM_ALGORITHM, true);
        String transform = getRequestParam(request, QUERY_PARAM_TRANSFORM, true);
        try {
            // The key parameter holds Base64 of an X.509-encoded public key; a null decode result
            // is rejected before parsing.
            byte[] keyData = BASE64.decode(key);
            if (keyData == null) {
            	String msg = "unable to decode public key data";
            	LOGGER.error(msg);
            	throw new IllegalStateException(msg);
            }
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
            // algorithm names the key type for KeyFactory and transform names the Cipher
            // transformation; the key is parsed anew on each call.
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance(transform);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encryptedData = cipher.doFinal(data);
            // The result is the tag followed by the Base64 ciphertext, so clients can recognise
            // encrypted values.
            return CLEAR_PASS_ENCRYPT_TAG + BASE64.encode(encryptedData);
        } catch (GeneralSecurityException gse) {
          LOGGER.error("unable to encrypt response", gse);
            throw new IllegalStateException(gse);
        }
    }

    private static String reverse(String string) {
        int length = string.length();
        StringBuffer sb = new StringBuffer(length);
        // Walks from the last index down to 0, e.g. "abc" gives "cba"; an empty string yields "".
        for (int nInx = length-1; nInx >= 0; nInx--) {
            sb.append(string.charAt(nInx));
        }
        return sb.toString();
    }

    private static String getRequestParam(HttpServletRequest request, String name, boolean enforceExistence) {
        String value = request.getParameter(name);
        // Optional parameters come back as null; a missing required one is logged and thrown as
        // IllegalStateException, which aborts the request.
        if (value == null && enforceExistence) {
            String msg = "required request parameter " + name + " not found";
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        return value;
    }
}
