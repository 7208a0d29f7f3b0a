/*
 * Checks host resolution and retries in the referee code. After init, the stored host lists for
 * the API host and the referee host each hold the host itself followed by the StandIn address. An
 * address marked as the last success is tried first and is moved back when it fails. A request
 * through RefereeInterceptor is attempted three times when every answer is a 4xx or 5xx.
 */
package com.mm.rifle.referee;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mm.rifle.CrashSender;
import com.mm.rifle.Rifle;
import com.mm.rifle.StandIn;
import com.mm.rifle.UserStrategy;
import com.mm.rifle.http.HttpRequester;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefereeTest {
    private static final String API = "cosmos-compass-api.immomo.com";
    private static final String REFEREE = "referee.immomo.com";
    private static final String REFUSED = "203.0.113.10";

    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void fetchesHostListsMovesFailingAddressesBackAndTriesThreeTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rifle.init(app, "app-tag", true, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build(), "other-process");
        String self = "127.0.0.1:" + StandIn.PORT;
        // The host lists are filled in the background after init, so the test polls until both
        // hold two entries.
        StandIn.await("stored host lists", () -> RefereeStorage.loadHosts(API).size() == 2
                && RefereeStorage.loadHosts(REFEREE).size() == 2);
        assertEquals(Arrays.asList(API, self), RefereeStorage.loadHosts(API));
        assertEquals(Arrays.asList(REFEREE, self), RefereeStorage.loadHosts(REFEREE));

        // An address that the stand-in answers with 502 is tried first, then moved to the back.
        RefereeCache cache = RefereeCache.getInstance();
        cache.markSuccess(API, REFUSED);
        // The pages request still lands in the StandIn log although REFUSED was tried first, so a
        // later address in the list answered it.
        CrashSender.send(new String[] {"com.example.MainActivity"});
        assertEquals(1, standIn.lines("pages").size());
        // resolveHost giving the host name again shows that REFUSED was moved behind it after
        // failing.
        assertEquals(API, cache.resolveHost(API));
        // Marking the host and the StandIn address as failed moves both behind REFUSED, which is
        // then resolved first.
        cache.markFailure(API, API);
        cache.markFailure(API, self);
        assertEquals(REFUSED, cache.resolveHost(API));

        // A 5xx or 4xx on all three tries gives back the last response.
        AtomicInteger attempts = new AtomicInteger();
        // RefereeInterceptor comes before the counting interceptor, so every retry it makes passes
        // the counter; this host, which has no stored list, gets a 502 each time.
        Request serverError = new Request.Builder().url("http://unknown.example.com/api")
                .addInterceptor(new RefereeInterceptor())
                .addInterceptor(chain -> {
                    attempts.incrementAndGet();
                    return chain.proceed(chain.request());
                }).build();
        assertEquals(502, HttpRequester.execute(serverError).getCode());
        assertEquals(3, attempts.get());

        // A path that StandIn does not serve returns 404, which is retried in the same way and
        // adds three more attempts.
        Response notFound = HttpRequester.execute(serverError.newBuilder().url("http://" + API + "/api/none").build());
        assertEquals(404, notFound.getCode());
        assertEquals(6, attempts.get());
    }
}
