/*
 * Sends each request to an address chosen by RefereeCache for its host, reports every outcome back
 * so the candidate order adapts, and tries a failing request up to three times. Requests whose
 * host is already an IP address pass through once, with no substitution or retry.
 */
package com.mm.rifle.referee;

import android.text.TextUtils;

import com.mm.rifle.RifleLogger;
import com.mm.rifle.http.HostUtil;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RefereeInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        URL url = request.getUrl();
        String urlString = url.toString();
        String host = url.getHost();

        if (HostUtil.isIpAddress(host)) {
            return chain.proceed(request);
        }

        int tryCount = 0;
        // Each pass resolves the host again; since a failure moves the address it used to the
        // back, the retry goes to the next candidate.
        while (true) {
            String currentAddress = RefereeCache.getInstance().resolveHost(host);
            Request currentRequest;

            // An empty or null resolution means the original URL is sent and its host is the one
            // reported.
            if (!TextUtils.isEmpty(currentAddress)) {
                // 与原始域名不一致的情况下，进行替换
                if (!TextUtils.equals(host, currentAddress)) {
                    // Only the first occurrence, the authority part, is swapped.
                    String target = urlString.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(currentAddress));
                    // Builds a new request with the substituted URL; the incoming request stays
                    // unchanged for later passes.
                    currentRequest = request.newBuilder().url(target).build();
                    RifleLogger.logDebug("Rifle", "request replaced url : %s ", target);
                } else {
                    currentRequest = request;
                    RifleLogger.logDebug("Rifle", "request origin url : %s", urlString);
                }
            } else {
                currentAddress = host;
                currentRequest = request;
                RifleLogger.logDebug("Rifle", "request origin url : %s", urlString);
            }

            IOException exception = null;
            Response response = null;

            try {
                response = chain.proceed(currentRequest);
            } catch (IOException e) {
                exception = e;
                RifleLogger.logThrowable(e);
            }

            // No response (an IOException) and 5xx codes count as failures, and 2xx as success;
            // other codes such as 3xx or 4xx leave the order unchanged.
            if (response == null) {
                RefereeCache.getInstance().markFailure(host, currentAddress);
            } else {
                int code = response.getCode();
                if (code >= 500) {
                    RefereeCache.getInstance().markFailure(host, currentAddress);
                } else if (code >= 200 && code <= 299) {
                    RefereeCache.getInstance().markSuccess(host, currentAddress);
                }
            }

            // Only a successful response ends the loop early.
            if (exception == null && response != null && response.isSuccessful()) {
                return response;
            }

            // tryCount is checked before it is incremented: 0 and 1 allow a retry, and 2 stops, so
            // at most three attempts are made.
            if (tryCount++ < 2) {
                continue;
            }

            // After the last attempt, that attempt's IOException is rethrown if it threw;
            // otherwise its unsuccessful response is returned.
            if (exception != null) {
                throw exception;
            }

            return response;
        }

    }
}
