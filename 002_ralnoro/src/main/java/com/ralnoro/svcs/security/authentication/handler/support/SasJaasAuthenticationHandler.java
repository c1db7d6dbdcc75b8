package com.ralnoro.svcs.security.authentication.handler.support;

import com.ralnoro.services.security.login.OMIServerPrincipal;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public final class SasJaasAuthenticationHandler extends AbstractUsernamePasswordAuthenticationHandler {
    private static final Logger  logger            = Logger.getLogger(SasJaasAuthenticationHandler.class);

    public static final String  PRINCIPAL_ATTR_NAME  = "principal";
    
    /**
     * The default realm to use for authentication.
     */
    private static final String DEFAULT_REALM      = "CAS";

    /**
     * The realm that is used when authenticating the credentials. Defaults to  "CAS".
     * @see SasJaasAuthenticationHandler#DEFAULT_REALM
     */
    private String              realm              = DEFAULT_REALM;

    /**
     * The JAAS configuration reference that is used for this authentication.
     */
    private Configuration       jaasConfig;

    /**
     * The main constructor. This specifies that we use the current, <em>static</em> JAAS Configuration to authenticate the Subject.
     */
    public SasJaasAuthenticationHandler() {
        Assert.notNull(Configuration.getConfiguration(),
            "Static Configuration cannot be null. Did you remember to specify \"java.security.auth.login.config\"?");
    }

    /**
     * An alternate constructor, if our desired JAAS authentication context is <em>not</em> the static, default reference.
     * @param config a reference to your JAAS Configuration
     */
    protected SasJaasAuthenticationHandler(final Configuration config) {
        this.jaasConfig = config;
    }

    /**
     * Introspects the supplied credentials and attempts to match them to the JAAS Configuration in place at run time.
     * On success the user name of the credentials is replaced by the principal and person attributes of the
     * authenticated OMI server principal, if one is found.
     * @param credentials your Username and Password Credentials
     * @return true, if the JAAS subsystem clears your supplied username and password with no LoginException occurring.
     */
    protected final boolean authenticateUsernamePasswordInternal(final UsernamePasswordCredentials credentials) throws AuthenticationException {

        String transformedUsername = getPrincipalNameTransformer().transform(credentials.getUsername());
        Map<String,String> attrMap = new HashMap<String, String>();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting authentication for: " + transformedUsername);
            }
            final String password = credentials.getPassword();

            final LoginContext lc = getLoginContext(new UsernamePasswordCallbackHandler(transformedUsername, password));
            lc.login();
            final Subject subject = lc.getSubject();
            final Set<Principal> principals = subject.getPrincipals();
            
            for (final Principal principal : principals) {
               if( principal instanceof OMIServerPrincipal ){
                  
                  OMIServerPrincipal omiPrincipal = (OMIServerPrincipal)principal;
                  attrMap.put(PRINCIPAL_ATTR_NAME, omiPrincipal.getUserId());
                  attrMap.put("person", omiPrincipal.getUserName());
                  if( logger.isDebugEnabled() ){
                     logger.debug("Adding principal " + omiPrincipal.getUserId() + 
                           " to CAS attributes for user " + transformedUsername);
                     logger.debug("Adding person " + omiPrincipal.getUserName() + 
                           " to CAS attributes for user " + transformedUsername);
                  }
                  break;
               }
            }

            String attrsString = IdentityAttributeHelper.attributesToString(attrMap);

            if( attrsString != null ){
               
               credentials.setUsername(attrsString);
            }
            
            lc.logout();
        } catch (final LoginException fle) {
            if (logger.isDebugEnabled()) {
                logger.debug("Authentication failed for: " + transformedUsername);
            }

            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Authentication succeeded for: " + transformedUsername);
        }

        return true;
    }

    /**
     * Sets the name of the realm against which we will be authenticating. Defaults to "CAS".
     * @param realm the name of the realm
     */
    public void setRealm(final String realm) {
        this.realm = realm;
    }

    /**
     * Helper method to split an identity string in to the configured principal key and user name.
     */
    public static String[] splitIdentity(final String identity) {

       if( identity == null ){
          throw new NullPointerException();
       }
       
       Map<String, String> attrMap = IdentityAttributeHelper.stringToAttributes(identity);

       String loginId = attrMap.get(PRINCIPAL_ATTR_NAME);
       String person = attrMap.get("person");
       
        if (StringUtils.hasText(loginId) && StringUtils.hasText(person)) {
            return new String[] { loginId, person };
        }

        throw new IllegalArgumentException(identity);
    }

    /**
     * Helper method for obtaining a LoginContext.
     * @param handler the handler
     * @return a fully-initialized LoginContext
     * @throws LoginException
     */
    protected LoginContext getLoginContext(final CallbackHandler handler) throws LoginException {
        return this.jaasConfig == null ? new LoginContext(this.realm, handler) : new LoginContext(this.realm, null, handler, this.jaasConfig);
    }

    /**
     * Trivial CallbackHandler implementation that simply passes along username and password information.
     */
    protected static final class UsernamePasswordCallbackHandler implements CallbackHandler {
        private final String userName;
        private final String password;

        /**
         * This is the only constructor. You must provide a value for every parameter; no checks are made for nulls.
         * @param userName the username (not null)
         * @param password the password (not null)
         */
        protected UsernamePasswordCallbackHandler(final String userName, final String password) {
            this.userName = userName;
            this.password = password;
        }

        public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
            for (final Callback callback : callbacks) {
                if (callback.getClass().equals(NameCallback.class)) {
                    ((NameCallback) callback).setName(this.userName);
                } else if (callback.getClass().equals(PasswordCallback.class)) {
                    ((PasswordCallback) callback).setPassword(this.password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
                }
            }
        }
    }
}
