package com.ralnoro.svcs.security.authentication.handler.support;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IdentityAttributeHelper {

   public static final String IDENTITY_SEPARATOR = "$$#$$";

   private static final String _urlEscapeEncoding = "UTF8";

   public static Map<String, String> stringToAttributes(String attrStr) {

      Map<String, String> attrMap = new HashMap<String, String>();
      stringToAttributes(attrStr, attrMap);
      return attrMap;
   }

   protected static void stringToAttributes(String attrStr, Map<String, String> attrMap) {

      if (attrStr == null) {
         return;
      }
      String[] attrArr = attrStr.split("\\Q" + IDENTITY_SEPARATOR + "\\E");

      for (String attr : attrArr) {

         if (attr.indexOf('=') != -1) {

            String[] kvPair = attr.split("=");
            String key = decode(kvPair[0]);
            String val = kvPair.length > 1 ? decode(kvPair[1]) : null;

            attrMap.put(key, val);
         }
      }
   }

   protected static String attributesToString(Map<String, String> attrMap) {

      if (attrMap == null || attrMap.isEmpty()) {
         return null;
      }

      Set<Map.Entry<String, String>> attrEntrySet = attrMap.entrySet();

      StringBuffer buf = new StringBuffer();

      for (Map.Entry<String, String> attrEntry : attrEntrySet) {

         addKeyAndValue(buf, attrEntry.getKey(), attrEntry.getValue());
      }

      return buf.toString();
   }

   protected static String encode(String plain) {

      if (plain == null) {
         return null;
      }

      try {
         return URLEncoder.encode(plain, _urlEscapeEncoding);
      } catch (UnsupportedEncodingException uee) {
         UnsupportedCharsetException uce = new UnsupportedCharsetException(_urlEscapeEncoding);
         uce.initCause(uee);
         throw uce;
      }
   }

   protected static String decode(String coded) {

      if (coded == null) {
         return null;
      }

      try {
         return URLDecoder.decode(coded, _urlEscapeEncoding);
      } catch (UnsupportedEncodingException uee) {
         UnsupportedCharsetException uce = new UnsupportedCharsetException(_urlEscapeEncoding);
         uce.initCause(uee);
         throw uce;
      }
   }

   public static void addKeyAndValue(StringBuffer buf, String key, String val) {

      if (buf.length() > 0) {
         buf.append(IDENTITY_SEPARATOR);
      }

      key = encode(key);
      if (key == null) {
         throw new IllegalArgumentException("Attribute key cannot be null.");
      }

      buf.append(key);

      val = encode(val);
      if (val != null) {
         buf.append("=").append(val);
      }
   }
}
