package com.ralnoro.svcs.security.authentication.handler.support;

import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.handler.AuthenticationException;
import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

public class ClearpassDecorator extends AbstractUsernamePasswordAuthenticationHandler{

   private static final Logger logger = Logger.getLogger(ClearpassDecorator.class);
   
   private AbstractUsernamePasswordAuthenticationHandler delegate;
   
   private Map<String,String> credentialsCache;

   public ClearpassDecorator(AbstractUsernamePasswordAuthenticationHandler delegate, Map<String,String> credentialsCache) {
      super();
      this.delegate = delegate;
      this.credentialsCache = credentialsCache;
   }

   @Override
   protected boolean authenticateUsernamePasswordInternal(UsernamePasswordCredentials credentials) throws AuthenticationException {
      
      String transformedUsername = getPrincipalNameTransformer().transform(credentials.getUsername());
      String password = credentials.getPassword();
      String suppliedUsername = credentials.getUsername();
      
      boolean result = delegate.authenticate(credentials);
      
      if( !result || transformedUsername.indexOf("!*(generatedpassworddomain)*!") >= 0 ){
         return result;
      }
      
      if( password != null && password.trim().length() > 0 ){
         String credKey = UUID.randomUUID().toString();
         
         Map<String, String> attrMap;
         if( suppliedUsername != null && suppliedUsername.equals(credentials.getUsername()) ){
            attrMap = new HashMap<String, String>();
         } else {
            attrMap = IdentityAttributeHelper.stringToAttributes(credentials.getUsername());
         }
         attrMap.put("clearpass.key", credKey);
         
         String userKey = ClearPassHelper.createUserNameKey(credKey);
         credentialsCache.put(userKey, transformedUsername);
         
         String passKey = ClearPassHelper.createPasswordKey(credKey);
         credentialsCache.put(passKey, password);
         
         if( !attrMap.containsKey(SasJaasAuthenticationHandler.PRINCIPAL_ATTR_NAME) ){
            attrMap.put(SasJaasAuthenticationHandler.PRINCIPAL_ATTR_NAME, transformedUsername);
         }
         
         if( logger.isDebugEnabled() ){
            logger.debug("Adding clearpass.key " + credKey + 
                  " to CAS attributes for user " + transformedUsername);
            logger.debug("Adding key to ClearPass cache: " + userKey);
            logger.debug("Adding key to ClearPass cache: " + passKey);
         }
         
         credentials.setUsername(IdentityAttributeHelper.attributesToString(attrMap));
      }
      
      return result;
   }
   
}
