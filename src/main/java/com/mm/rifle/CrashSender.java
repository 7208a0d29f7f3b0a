package com.mm.rifle;

import com.mm.rifle.http.HttpRequester;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;
import com.mm.rifle.referee.RefereeInterceptor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Sends everything the library reports to the crash server and asks the referee server for its
 * config. Every request carries the app tag as appId and goes through the referee's host choice.
 */
public class CrashSender {
    private static final String API_HOST = "http://cosmos-compass-api.immomo.com/api/crash/";
    private static final String URL_UPLOAD = API_HOST + "upload";
    private static final String URL_LAUNCH = API_HOST + "launch";
    private static final String URL_PAGES = API_HOST + "pages";
    private static final String URL_APP_LOG = API_HOST + "applog";
    private static final String URL_REFEREE_CONFIG = "http://referee.immomo.com/api/referee/config";

    /**
     * Adds appId to the caller's map, so the map must be mutable; every caller here passes a new
     * HashMap.
     */
    private static Response post(String url, File file, Map<String, String> params) {
        params.put("appId", GlobalState.appTag);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .params(params)
                .addInterceptor(new RefereeInterceptor());
        if (file != null) {
            // The zip is sent under the form key "file".
            builder.file(file).fileKey("file");
        }
        return HttpRequester.execute(builder.build());
    }

    private static Response post(String url, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return post(url, null, params);
    }

    /**
     * Uploads one zipped crash record on the calling thread.
     */
    public static Response upload(File zip) {
        return post(URL_UPLOAD, zip, new HashMap<String, String>());
    }

    /**
     * Sends the launch report in the background.
     */
    public static void send() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The info is read when the task runs, not when send is called.
                post(URL_LAUNCH, "info", GlobalState.collector.getCrashInfo().toString());
            }
        });
    }

    /**
     * Sends the page names on the calling thread.
     */
    public static void send(String[] pageNames) {
        // Arrays.asList keeps the array's order; a null array throws here.
        post(URL_PAGES, "pages", new JSONArray(Arrays.asList(pageNames)).toString());
    }

    /**
     * Same request as send(String[]), run on the task pool so the caller does not wait.
     */
    public static void sendWithPages(final String[] pageNames) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send(pageNames);
            }
        });
    }

    /**
     * Sends the upload log on the calling thread; an empty log sends nothing.
     */
    public static void send(JSONArray logs) {
        if (logs == null || logs.length() == 0) {
            return;
        }
        post(URL_APP_LOG, "logs", logs.toString());
    }

    /**
     * The referee's config, or "" when the request did not succeed.
     */
    public static String fetchConfig() {
        Response response = post(URL_REFEREE_CONFIG, null, new HashMap<String, String>());
        // A failed request yields "" rather than null, so callers need only test for empty.
        return response.isSuccessful() ? response.getBody() : "";
    }
}
