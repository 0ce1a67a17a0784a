package net.cyrevex.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The report's due rule, its deltas, and its waits after 429 and failures. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityReportTest {
    final long[] now = {1_000_000_000L};
    final Deque<Integer> statuses = new ArrayDeque<>();
    final List<JSONObject> bodies = new ArrayList<>();
    HttpServer plane;
    GameFiles files;

    @After
    public void restore() {
        IntegrityReport.clock = System::currentTimeMillis;
        if (plane != null) plane.stop(0);
    }

    /** A report of a new process whose control plane answers with the queued statuses, then 202. */
    IntegrityReport report() throws Exception {
        TestHost.newProcess();
        files = GameFiles.get(RuntimeEnvironment.getApplication());
        plane = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        plane.createContext("/", exchange -> {
            try {
                bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            int status = statuses.isEmpty() ? 202 : statuses.poll();
            if (status == 429) exchange.getResponseHeaders().set("Retry-After", "10");
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        plane.start();
        IntegrityReport.clock = () -> now[0];
        Context app = RuntimeEnvironment.getApplication();
        IntegrityReport report = new IntegrityReport(app, files);
        Field url = IntegrityReport.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(report, "http://127.0.0.1:" + plane.getAddress().getPort() + "/api/app/wan/integrity");
        Field instance = IntegrityReport.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, report);
        return report;
    }

    void bump(String counter) throws Exception {
        Field field = GameFiles.class.getDeclaredField(counter);
        field.setAccessible(true);
        ((AtomicInteger) field.get(files)).incrementAndGet();
    }

    @Test
    public void firstReportAfterTheDelayThenOnlyRepairsOrThePlayerBringItForward() throws Exception {
        IntegrityReport report = report();
        now[0] += 30_000;
        assertEquals(0, report.tick());
        now[0] += 31_000;
        assertEquals(202, report.tick());
        assertEquals(9, bodies.get(0).getJSONObject("files").length());
        bump("checked");
        now[0] += 6 * 60_000;
        assertEquals(0, report.tick());
        bump("repairStarted");
        assertEquals(202, report.tick());
        JSONObject sent = bodies.get(1).getJSONObject("files");
        assertEquals(1, sent.getInt("checked"));
        assertEquals(1, sent.getInt("repairStarted"));
        now[0] += 6 * 60_000;
        IntegrityReport.player("{\"account\":0,\"character\":\"x\"}");
        assertEquals(0, report.tick());
        IntegrityReport.player("{\"account\":7,\"character\":\"x\"}");
        assertEquals(202, report.tick());
        assertEquals(0, bodies.get(2).getJSONObject("files").getInt("repairStarted"));
        assertEquals(7, bodies.get(2).getJSONObject("player").getInt("account"));
        assertFalse(bodies.get(0).has("player"));
    }

    @Test
    public void tooManyRequestsWaitsAMinuteAtLeastAndFailuresBackOff() throws Exception {
        IntegrityReport report = report();
        now[0] += 61_000;
        bump("repairFailed");
        statuses.add(429);
        assertEquals(429, report.tick());
        assertEquals(now[0] + 60_000, report.nextAllowed);
        now[0] += 60_000;
        statuses.add(500);
        statuses.add(500);
        assertEquals(500, report.tick());
        assertEquals(now[0] + 2 * 60_000, report.nextAllowed);
        now[0] += 2 * 60_000;
        assertEquals(500, report.tick());
        assertEquals(now[0] + 4 * 60_000, report.nextAllowed);
        now[0] += 4 * 60_000;
        assertEquals(202, report.tick());
        assertEquals(0, report.failures);
        assertEquals(1, bodies.get(3).getJSONObject("files").getInt("repairFailed"));
        assertTrue(report.posted == 4);
    }
}
