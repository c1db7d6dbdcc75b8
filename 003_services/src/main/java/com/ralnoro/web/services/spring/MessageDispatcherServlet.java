package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.WSGeneralException;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * A {@link org.springframework.ws.transport.http.MessageDispatcherServlet} that can create a WSDL with no need for the Spring configuration
 * to include a definition for the WSDL.  Also, generated WSDL's are cached.
 *
 */
public class MessageDispatcherServlet extends org.springframework.ws.transport.http.MessageDispatcherServlet
{
   private static final long serialVersionUID = 1L;
   private static final Logger LOGGER = LogManager.getLogger(MessageDispatcherServlet.class);
   private Map<String, WsdlDefinition> wsdlDefinitions;

   protected WsdlCacheInterface wsdlCache;
   protected WsdlGeneratorInterface wsdlGenerator;

   @Override
   protected WsdlDefinition getWsdlDefinition(final HttpServletRequest request)
   {
      /*
       * Try to just retrieve the defined bean.
       */
      WsdlDefinition definition = super.getWsdlDefinition(request);
      // Beans declared in the Spring context always win; generation runs only when the superclass
      // finds none for this request.
      if (definition != null)
      {
         return definition;
      }

      String fullUrl = request.getRequestURL().toString();
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Got WSDL request for " + fullUrl);
      }
      /**
       * Break out the request's information.
       */
      RequestInformation info = Utilities.getRequestInformation(request);
      // Only GET requests flagged as WSDL requests by Utilities are generated here; all others get
      // null.
      if (info.isWsdlRequest())
      {
         /**
          * check to see if we already have a wsdl for this definition.
          */
         definition = wsdlDefinitions.get(info.getServiceName());
         // The lookup uses the bare service name (last path segment), so a configured bean with
         // that name shadows generation.
         if (definition != null)
         {
            return definition;
         }
         if(wsdlGenerator != null)
         {
            /*
             * Force regeneration if user passes in a parameter called reload.
             * This forces regeneration without having to clear the entire cache.
             */
            boolean forceRegen = request.getParameter("reload") != null;
            // A "reload" parameter with any value, even empty, skips the cache hit, and the new
            // result replaces the cached entry.
            if (wsdlCache.contains(info) && !forceRegen)
            {
               return wsdlCache.get(info);
            }

            try
            {
               WsdlDefinition def = wsdlGenerator.get(info);
               if(def == null)
               {
                  return null;
               }
               // The cache stores a CachedWsdlDefinition wrapper, whose timestamp getLastModified
               // reports; the caller gets the unwrapped definition.
               wsdlCache.put(info, new CachedWsdlDefinition(def));

               return def;
            }
            catch (WSGeneralException | STPNotFoundException e)
            {
               // Generation failures surface as null, the same as an unknown service.
               return null;
            }
         }
      }
      return null;
   }

   @Override
   protected long getLastModified(final HttpServletRequest httpServletRequest)
   {
      RequestInformation info = Utilities.getRequestInformation(httpServletRequest);

      // For WSDL requests, -1 means the modification time is unknown, so there is no conditional
      // GET until the WSDL is cached.
      if (info.isWsdlRequest())
      {
         if (wsdlCache.contains(info))
         {
            return wsdlCache.get(info).getTimestamp();
         }
         return -1L;
      }

      return super.getLastModified(httpServletRequest);
   }

   @Override
   protected void initFrameworkServlet() throws ServletException, BeansException
   {
      // The superclass must initialise first so the web application context exists for the lookups
      // below.
      super.initFrameworkServlet();
      this.initWsdlDefinitions();

      // Looked up by name, so start-up fails if no bean named "wsdlGenerator" exists or if it has
      // another type.
      wsdlGenerator = (WsdlGeneratorInterface) this.getWebApplicationContext().getBean("wsdlGenerator");
      if(logger.isDebugEnabled()){
         logger.debug("Found wsdl generator");
      }

      // Exactly one WsdlCacheInterface bean must exist across the context hierarchy; none or
      // several fail start-up.
      this.wsdlCache = BeanFactoryUtils.beanOfTypeIncludingAncestors(this.getWebApplicationContext(), WsdlCacheInterface.class, true, false);
      
   }

   /**
    * Initialize the WSDL definition beans from the Spring configuration. A bean is a WSDL if it is of type
    * <code>WsdlDefinition</code>.
    */
   private void initWsdlDefinitions()
   {
      // Keys are bean names and are matched against the service name in getWsdlDefinition.
      wsdlDefinitions =
            BeanFactoryUtils.beansOfTypeIncludingAncestors(getWebApplicationContext(), WsdlDefinition.class, true, false);
   }
}
