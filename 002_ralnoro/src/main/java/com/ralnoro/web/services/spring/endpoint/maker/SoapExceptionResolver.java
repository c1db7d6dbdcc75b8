/*
 * Turns an exception thrown by an endpoint into a SOAP fault on the response message. It is a
 * client fault only when the exception is a WSBaseException flagged as one; otherwise it is a
 * server fault. The fault string, numeric code, extra exceptions and log text come from
 * WSBaseException when it is given; any other exception falls back to its own message and code
 * 4000. The detail is built as a separate Axiom tree, then serialized and copied into the Spring
 * fault detail through a JAXP Transformer.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.maker.MakerConstants;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.AbstractEndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.StringSource;

public class SoapExceptionResolver extends AbstractEndpointExceptionResolver
{
   private static ResourceBundle rb = RBHelper.getBundle(SoapExceptionResolver.class);
   private static Locale _locale = rb.getLocale();
   
   private static final Logger LOG = Logger.getLogger(SoapExceptionResolver.class);
   
   /**
    * Static initializers run in textual order, so _locale already holds the bundle's locale here.
    * A root bundle reports a locale whose toString is empty, and that case is replaced by English.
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

      // Throws IllegalArgumentException for a non-SOAP response, which guarantees the cast below
      // succeeds.
      Assert.isInstanceOf(SoapMessage.class, messageContext.getResponse(), "SoapExceptionResolver requires a SoapMessage");

      SoapMessage response = (SoapMessage) messageContext.getResponse();

      SoapBody body = response.getSoapBody();
      
      String faultString = null;
      // 4000 is kept only for exceptions that are not WSBaseException.
      int errorCode = 4000;
      boolean isClientFault = false;
      Exception[] additionalExceptions = null;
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
         additionalExceptions = wsexception.getExceptions();
         sasLog = wsexception.getSASLog();
      }
      
      Locale locale = _locale;
      // With no prepared fault string, the exception's own text is used, or its toString (such as
      // the class name) when the message is empty. The locale is then dropped because that text is
      // not taken from the resource bundle.
      if (faultString == null)
      {
         faultString = StringUtils.hasLength(ex.getMessage()) ? ex.getMessage() : ex.toString();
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
      detail.addNamespaceDeclaration("fault", "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2");
      OMFactory omFactory = OMAbstractFactory.getOMFactory();
      OMElement detailElement = omFactory.createOMElement(MakerConstants.FAULT_TAG);
      // The code attribute has no namespace, so it is written unqualified on the fault element.
      OMAttribute attr = omFactory.createOMAttribute("code", null, String.valueOf(errorCode));
      detailElement.addAttribute(attr);
      if (sasLog != null)
      {
         // The log text goes in as CDATA, so markup inside it stays as literal characters.
         OMText sasLogOMText = omFactory.createOMText(detailElement, sasLog, XMLStreamReader.CDATA);  
         detailElement.addChild(sasLogOMText);
      }
      OMElement exceptionElement = null;
      // parentElement moves down one level per cause, so each cause nests inside the previous one.
      // For example, ex caused by A, caused by B, gives
      // fault/Exception[message=A]/Exception[message=B].
      OMElement parentElement = detailElement;
      String causeString;
      Throwable cause = ex.getCause();
      while (cause != null)
      {
         exceptionElement = omFactory.createOMElement(MakerConstants.EXCEPTION_TAG, parentElement);
         causeString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
         // Every literal "&#0;" sequence is removed from the message before it becomes an
         // attribute value.
         Pattern p = Pattern.compile("&#0;");
         Matcher m = p.matcher(causeString);
         causeString = m.replaceAll("");
         attr = omFactory.createOMAttribute("message", null, causeString);
         exceptionElement.addAttribute(attr);
         parentElement = exceptionElement;
         cause = cause.getCause();
      }
      
      if (additionalExceptions != null)
      {
         // Each additional exception restarts at detailElement, so its cause chain becomes a
         // sibling of the main chain rather than nesting under it.
         for (Exception e : additionalExceptions)
         {
            exceptionElement = null;
            parentElement = detailElement;
            cause = e;
            while (cause != null)
            {
               exceptionElement = omFactory.createOMElement(MakerConstants.EXCEPTION_TAG, parentElement);
               String exString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
               Pattern p = Pattern.compile("&#0;");
               Matcher m = p.matcher(exString);
               exString = m.replaceAll("");
               attr = omFactory.createOMAttribute("message", null, exString);
               exceptionElement.addAttribute(attr);
               parentElement = exceptionElement;
               cause = cause.getCause();
            }
         }
      }
      
      // Now add the detailElement to the SoapFault
      try
      {
         // This copy must come after the whole Axiom tree is built: the tree's string form is
         // parsed again and written into the detail's Result.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         Result result = detail.getResult();
         transformer.transform(new StringSource(detailElement.toString()), result);
      }
      catch (TransformerException tex)
      {
      }
      
      // Reports the exception as handled once the fault has been written.
      return true;
   }
}
