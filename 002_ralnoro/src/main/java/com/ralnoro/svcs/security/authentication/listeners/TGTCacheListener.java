package com.ralnoro.svcs.security.authentication.listeners;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.RegionEvent;
import com.ralnoro.svcs.security.authentication.ticket.registry.GemFireTicketCleaner;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jasig.cas.ticket.TicketGrantingTicket;

public class TGTCacheListener implements CacheListener<Object, Object> {

   private static final Logger logger = Logger.getLogger(TGTCacheListener.class);
   
   private GemFireTicketCleaner gemFireTicketCleaner;
   private ThreadPoolExecutor executor;
   
   public TGTCacheListener(final GemFireTicketCleaner gemFireTicketCleaner, final int coreThreads, final int maxThreads) {
      this.gemFireTicketCleaner = gemFireTicketCleaner;
      executor = new ThreadPoolExecutor(coreThreads, maxThreads, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());
   }
   
    public void afterCreate(EntryEvent<Object, Object> objectObjectEntryEvent) {
    }

   public void afterUpdate(EntryEvent<Object, Object> objectObjectEntryEvent) {
   }

   public void afterInvalidate(EntryEvent<Object, Object> objectObjectEntryEvent) {
   }

    public void afterDestroy(final EntryEvent<Object, Object> objectObjectEntryEvent) {

       final Runnable task = new Runnable() {
          @Override
          public void run() {
   
          
           final Object ticketObj = objectObjectEntryEvent.getOldValue();
           TicketGrantingTicket ticket = null;
           
           if (ticketObj instanceof byte[]) {
               final byte[] bytes = (byte[]) ticketObj;
               final ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
               try {
                   ObjectInputStream oin = new ObjectInputStream(bin);
                   ticket = (TicketGrantingTicket) oin.readObject();
               } catch (final Exception e) {
                   logger.warn("Exception when deserializing ticket.", e);
                   return;
               }           
           } else if (ticketObj instanceof TicketGrantingTicket) {
               ticket = (TicketGrantingTicket) ticketObj;
           }
           
           if( null != ticket ){
              ticket.expire();
            gemFireTicketCleaner.cleanUpAfterDelete(ticket);
           }
          }
       };
       
       try {
          executor.execute(task);
       }
       catch(RejectedExecutionException e) {
          
          if( logger.isDebugEnabled() ) {
             logger.debug("Executor is at capacity. Running cleanup on current thread.");
          }
          task.run();
       }
    }

   public void afterRegionInvalidate(RegionEvent<Object, Object> objectObjectRegionEvent) {
   }

   public void afterRegionDestroy(RegionEvent<Object, Object> objectObjectRegionEvent) {
   }

   public void afterRegionClear(RegionEvent<Object, Object> objectObjectRegionEvent) {
   }

   public void afterRegionCreate(RegionEvent<Object, Object> objectObjectRegionEvent) {
   }

   public void afterRegionLive(RegionEvent<Object, Object> objectObjectRegionEvent) {
   }

   public void close() {
      executor.shutdown();
   }
}
