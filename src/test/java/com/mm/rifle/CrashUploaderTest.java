/*
 * Checks CrashUploader.uploadCrashSync against a local HttpServer on StandIn.PORT that answers
 * every upload with a chosen body. Codes 10000 and 10005 must succeed after one request and leave
 * no zip in the uploading folder. Code 10001 and a non-JSON body must fail after two requests and
 * leave the zip there.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashUploaderTest {

    @Test
    public void onlyCodes10000And10005SucceedAndAFailureIsRetriedOnce() throws Exception {
        AtomicInteger uploads = new AtomicInteger();
        AtomicReference<String> answer = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StandIn.PORT), 0);
        server.createContext("/api/crash/upload", exchange -> {
            // The request body is read fully before answering, so the client can finish sending
            // the file.
            exchange.getRequestBody().readAllBytes();
            uploads.incrementAndGet();
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder()
                    .enableJavaCollector(false).enableNativeCollector(false).build(), "other-process");
            String[] answers = {"{\"code\":10000}", "{\"code\":10005}", "{\"code\":10001}", "not json"};
            boolean[] succeeds = {true, true, false, false};
            for (int i = 0; i < answers.length; i++) {
                // Each case gets its own record folder, so the zip name, the md5 of the folder's
                // absolute path, differs per case.
                File record = new File(RifleUtils.getAppDir(RifleUtils.getCrashTypeDir(1)), "record-" + i);
                record.mkdirs();
                RifleUtils.writeStringToFile(new File(record, "info.json"), "{}");
                answer.set(answers[i]);
                // Reset for each case, so the count holds only this case's tries, 1 for success
                // and 2 for failure.
                uploads.set(0);

                assertEquals(answers[i], succeeds[i], CrashUploader.uploadCrashSync(record));
                assertEquals(answers[i], succeeds[i] ? 1 : 2, uploads.get());
                File zip = new File(RifleUtils.getUploadingDir(), RifleUtils.md5(record.getAbsolutePath()) + ".zip");
                assertEquals(answers[i], !succeeds[i], zip.exists());
            }
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
