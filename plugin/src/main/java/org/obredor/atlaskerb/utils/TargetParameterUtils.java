/*
 * Finds the post-login target URL in a query string: the value of a host-app target parameter,
 * with any admin-configured extra parameters appended as its query. The static entry point builds
 * a throwaway instance from the HostApp and KerbConfManager and makes relative targets absolute
 * against the request base URL with context path. It then decodes the result and collapses
 * repeated slashes.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetParameterUtils {
    
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private static final Logger log = LoggerFactory.getLogger(TargetParameterUtils.class);

    public static TargetParameterUtils getInstance(HostApp hostApp, KerbConfManager kerbConfManager) {
        return new TargetParameterUtils(hostApp, kerbConfManager);
    }

    private TargetParameterUtils(HostApp hostApp, KerbConfManager kerbConfManager) {
        this.hostApp = hostApp;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * This can accept urlsPercentEncodedUrls and totally unencoded urls, and anything in between
     * @param queryString
     * @return target url where only percentage-encoding needs to be handled by reader
     */
    public String extractTargetParameter(String queryString){
        if(queryString == null || queryString.isEmpty()) return "";
        
        //A query string without any '=' is treated as encoded as a whole and is decoded first

        if(StringUtils.containsNone(queryString, "=")) {
            // Without this step a fully encoded string such as "target%3D%2Fhome" has no '=' to
            // split on, and no target would be found.
            queryString = HttpUrlUtils.softUrlDecode(queryString);
        }

        try{
            //Check if query parameter contains any of "target parameters"
            //e.g. ?some=value&fish=nice&checkout_url=http://shop.example/cart/checkout
            //will return http://shop.example/cart/checkout when "checkout_url" is a target parameter
            Set<String> targetParams = new HashSet<>(Arrays.asList(hostApp.getTargetUrlParameters()));
            Set<String> configuredParams = kerbConfManager.getConfiguredTargetUrlParameters();

            String target = "";

            List<String> targetUrlParameters = new ArrayList<>();

            // Traced with target parameter "target" and configured "lang": "a=1&target=/x&lang=en"
            // gives target "/x" and kept list ["lang=en"]. A later target parameter overwrites an
            // earlier one, and a name found in both sets counts only as a target.
            for (String urlParameter : queryString.split("&")) {
                // Limit 2 keeps any '=' inside the value, such as a target URL with its own query.
                // A part without '=' gets an empty value.
                String[] parts = urlParameter.split("=", 2);

                String paramName = parts[0];
                String paramValue = parts.length > 1 ? parts[1] : "";

                if (targetParams.contains(paramName)) {
                    target = paramValue;
                } else if (configuredParams.contains(paramName)) {
                    // The whole name=value pair is kept verbatim, without decoding.
                    targetUrlParameters.add(urlParameter);
                }
            }

            String urlParameters = String.join("&", targetUrlParameters);
           
            String targetWithParameters;

            // Configured parameters alone never produce a result, because without a target the
            // answer is empty. Otherwise "/x" with "lang=en" becomes "/x?lang=en", while "/x?y=1"
            // becomes "/x?y=1&lang=en".
            if(StringUtils.isBlank(target)){
                targetWithParameters = "";
            }else if(targetUrlParameters.isEmpty()){
                targetWithParameters = target;
            }else if(target.contains("?")){
                targetWithParameters = target + "&" + urlParameters;
            }else{
                targetWithParameters = target + "?" + urlParameters;
            }

            log.debug("Target with url parameters {} generated from querystring {}", targetWithParameters, queryString);
            return targetWithParameters;
        } catch(Exception e) {
            // Any runtime failure while reading the parameter sets or splitting is logged with the
            // query string and turned into an empty result.
            log.warn("Failed to extract target parameter from query string: {}", queryString, e);
            return "";
        }

    }

    /**
     * This returns an URL with only slash-encoding needed. Will search in the querystring of the request.
     * e.g. /YourApp?someParam=stuff&target=/fishcakes/with/potatoes would return [yoururl]/fishcakes/with/potatoes
     * e.g. /YourApp?someParam=fish&checkout_url=https%3A%2F%2Fapp.example%2Fpath would return https://app.example/path
     * @param request request
     * @return the identified url parameter
     */
    public static String extractAndDecodeTargetParameter(HttpServletRequestFacade request, HostApp hostApp, KerbConfManager kerbConfManager){
        String potentiallyUrlEncodedUrl = extractPotentiallyEncodedTargetParameter(request, hostApp, kerbConfManager);
        String urlDecoded = HttpUrlUtils.softUrlDecode(potentiallyUrlEncodedUrl);
        return HttpUrlUtils.turnConsecutiveSlashesIntoSingleSlash(urlDecoded);
    }

    /**
     * A blank target gives "". A target already under the base URL, either as is or after
     * decoding, is returned unchanged and still encoded. Anything else is treated as relative and
     * prefixed with the base URL plus '/', so "/fish" becomes base + "//fish" before the caller's
     * slash collapsing.
     */
    private static String extractPotentiallyEncodedTargetParameter(HttpServletRequestFacade request, HostApp hostApp, KerbConfManager kerbConfManager){
        String baseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(request);
        String target = getInstance(hostApp, kerbConfManager).extractTargetParameter(request.getQueryString());
        if(StringUtils.isBlank(target)){
            return "";
        }else if(startsWithBaseUrl(target, baseUrl)){
            return target;
        }else if(startsWithBaseUrl(HttpUrlUtils.softUrlDecode(target), baseUrl)){
            return target;
        }else{
            return baseUrl+"/"+target;
        }
    }

    private static boolean startsWithBaseUrl(String url, String baseUrl){
        if(!url.startsWith(baseUrl)) return false;
        if(url.length() == baseUrl.length() || baseUrl.endsWith("/")) return true;
        char next = url.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }

}
