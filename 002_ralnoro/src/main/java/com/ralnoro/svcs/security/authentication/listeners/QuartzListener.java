package com.ralnoro.svcs.security.authentication.listeners;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Handles cleaning up Quartz when the CAS servlet is no longer servicing requests.
 */
public class QuartzListener implements ServletContextListener {

   private static final Logger logger = Logger.getLogger(QuartzListener.class);
    @Autowired
    private Scheduler scheduler;

    public void contextInitialized(ServletContextEvent event) {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        factory.autowireBean(this);
    }

    public void contextDestroyed(ServletContextEvent event) {
        try {
           if( null != scheduler ) {
           
              final int MAX_RETRY = 5;
              int attempt = 1;
              
              scheduler.shutdown();
              
              while( attempt++ <= MAX_RETRY ){
                 
                 try {
                     Thread.sleep(1000);
                     
                     if( scheduler.isShutdown() ){
                       
                        if( logger.isDebugEnabled() ) {
                           logger.debug("CAS scheduler has shutdown successfully.");
                        }
                        return;
                     }
                  }
                  catch(InterruptedException ie ) {
                     
                     if( logger.isDebugEnabled() ) {
                        logger.debug("CAS scheduler shutdown was interrupted.", ie);
                     }
                     return;
                  }
              }
           }
        }
        catch(SchedulerException se) {
           
           if( logger.isDebugEnabled() ) {
              logger.debug("Failed to shutdown the CAS scheduler.", se);
           }
        }
    }
}
