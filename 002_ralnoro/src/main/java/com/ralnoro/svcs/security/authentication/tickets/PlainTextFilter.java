/*
 * Rewrites any request whose content type is not exactly application/x-www-form-urlencoded, so
 * that its body is read as name=value pairs and served through the servlet parameter methods. The
 * body is parsed once into a map. An anonymous request wrapper checks that map before the
 * container's own parameters and reports the form content type. The wrapped request then continues
 * down the chain in place of the original.
 */
package com.ralnoro.svcs.security.authentication.tickets;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter to convert a request that is not of type application/x-www-form-urlencoded (e.g. text/plain) to
 * application/x-www-form-urlencoded. The request body is parsed as form parameters, which are otherwise not
 * available in the servlet request.
 */
public class PlainTextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        HttpServletRequest requestToUse = request;
        String contentType = requestToUse.getContentType();
        // The comparison is exact, so a missing content type, or one with parameters such as a
        // charset, also takes the parsing branch.
        if (!"application/x-www-form-urlencoded".equals(contentType)) {

            ServletInputStream inputStream = requestToUse.getInputStream();
            // Reading consumes the input stream, so from here on the body reaches later code only
            // through the parsed map.
            String body = IOUtils.toString(inputStream, "UTF-8");

            final Map<String, String> map = new HashMap<String, String>();

            if (body.length() > 0) {
                // parse post parameter
                String[] params = body.split("&");
                for (String param : params) {
                    // The limit of 2 keeps any later equals signs in the value: k=a=b gives key k
                    // and value a=b, a bare flag gives an empty value, and a repeated name keeps
                    // only its last value.
                    String[] values = param.split("=", 2);
                    map.put(URLDecoder.decode(values[0], "UTF-8"), values.length > 1 ? URLDecoder.decode(values[1], "UTF-8") : "");
                }
            }

            // wrap request and return parsed parameter
            HttpServletRequest wrappedRequest = new HttpServletRequestWrapper(requestToUse) {

                @Override
                public String getParameter(String name) {
                    if (map.containsKey(name)) {
                        return map.get(name);
                    } else {
                        return super.getParameter(name);
                    }
                }

                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public Map getParameterMap() {
                    // Body values replace container values of the same name, each as a one-element
                    // array.
                    Map<String, String[]> parameters = new HashMap<String, String[]>(super.getParameterMap());
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        parameters.put(entry.getKey(), new String[] {entry.getValue()});
                    }
                    return parameters;
                }
                
				@Override
                public String[] getParameterValues(String name) {
                  if (!map.containsKey(name)) {
                      return super.getParameterValues(name);
                  }
                  String value = map.get(name);
                  return new String[] {value};
                }
                
                @Override
                public String getContentType() {
                    return "application/x-www-form-urlencoded";
                }                
            };

            requestToUse = wrappedRequest;
        }

        filterChain.doFilter(requestToUse, response);
    }
}
