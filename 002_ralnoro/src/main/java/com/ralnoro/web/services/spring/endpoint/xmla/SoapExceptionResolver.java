/*
 * Turns an endpoint exception into a SOAP fault whose detail is a single error element. That
 * element carries a code, a description, a fixed source name and an empty help-file attribute,
 * plus any log text as content. The whole cause chain is flattened into one description string
 * first, because that string serves both as the fallback fault string and as the description
 * attribute. Client versus server fault, the code and the log text come from WSBaseException; any
 * other exception gets a server fault with code 4000.
 */
package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.xmla.XMLAConstants;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.AbstractEndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapFaultDetailElement;
import org.springframework.ws.soap.SoapMessage;

public class SoapExceptionResolver extends AbstractEndpointExceptionResolver
{
   private static ResourceBundle rb = RBHelper.getBundle(SoapExceptionResolver.class);
   private static Locale _locale = rb.getLocale();
   
   private static final Logger LOG = Logger.getLogger(SoapExceptionResolver.class);
   
   /**
    * Runs after the field initializers above, so an empty root-bundle locale is replaced by
    * English.
    */
   static
   {
      if (_locale.toString().length() == 0)
      {
         _locale = Locale.ENGLISH;
      }
   }

   protected final boolean resolveExceptionInternal(MessageContext messageContext, Object endpoint, Exception ex)
   {
      if (LOG.isDebugEnabled())
      {
         ex.printStackTrace();
      }

      Assert.isInstanceOf(SoapMessage.class, messageContext.getResponse(), "SoapExceptionResolver requires a SoapMessage");

      SoapMessage response = (SoapMessage) messageContext.getResponse();

      SoapBody body = response.getSoapBody();
      // Uses toString when the message is null or empty.
      String exMsg = StringUtils.hasLength(ex.getMessage()) ? ex.getMessage() : ex.toString();
      
      if (ex.getCause() != null)
      {
         // The causes are appended one after another with no separator. For example, "Failed"
         // caused by "io" caused by "eof" gives "Failed  Causes: ioeof".
         exMsg += "  Causes: ";
         String causeString;
         Throwable cause = ex.getCause();
         while (cause != null)
         {
            causeString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
            // Every literal "&#0;" sequence is removed from each cause's text.
            Pattern p = Pattern.compile("&#0;");
            Matcher m = p.matcher(causeString);
            causeString = m.replaceAll("");
            exMsg += causeString;
            cause = cause.getCause();
         }
      }
      
      String faultString = null;
      int errorCode = 4000;
      boolean isClientFault = false;
      String sasLog = null;
      if (ex instanceof WSBaseException)
      {
         WSBaseException wsexception = (WSBaseException)ex;
         faultString = wsexception.getFaultString();
         errorCode = wsexception.getErrorCode();
         if (wsexception.isClientFault())
         {
            isClientFault = true;
         }
         sasLog = wsexception.getSASLog();
      }
      
      Locale locale = _locale;
      // Only the flattened text is used as the fallback, and the locale is dropped because that
      // text does not come from the bundle.
      if (faultString == null)
      {
         faultString = exMsg;
         locale = null;
      }
           
      SoapFault fault = null;
      if (isClientFault)
      {
         fault = body.addClientOrSenderFault(faultString, locale);
      }
      else
      {
         fault = body.addServerOrReceiverFault(faultString, locale);
      }
      SoapFaultDetail detail = fault.addFaultDetail();
      SoapFaultDetailElement detailElement = detail.addFaultDetailElement(XMLAConstants.ERROR_TAG);
      detailElement.addAttribute(XMLAConstants.ERRORCODE_ATTR, String.valueOf(errorCode));
      // The description is always the flattened message, even when a WSBaseException supplies its
      // own fault string.
      detailElement.addAttribute(XMLAConstants.DESCRIPTION_ATTR, exMsg);
      detailElement.addAttribute(XMLAConstants.SOURCE_ATTR, "SAS XML for Analysis Provider");
      detailElement.addAttribute(XMLAConstants.HELPFILE_ATTR, "");
      if (sasLog != null)
      {
         // The log text is added as text content of the error element, after all its attributes.
         detailElement.addText(sasLog);
      }
      
      return true;
   }
}
