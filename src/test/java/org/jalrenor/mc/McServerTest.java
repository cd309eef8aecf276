/*
 * Integration tests that start the real server through McServer against PostgreSQL and a fake JPD
 * built on the JDK's HttpServer, then drive the REST endpoints over HTTP. Setup runs once: it
 * starts the fake JPD, starts the server with a 1000 ms async timeout, and writes fixed rows for
 * two JPDs, two replications and three jobs. Before each test the fake JPD is reset to answer 200
 * at once with an empty JSON array. A test may change its status, body or delay, then checks the
 * requests the fake JPD recorded.
 */
package org.jalrenor.mc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.glassfish.grizzly.http.server.HttpServer;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The service as McServer starts it, on the PostgreSQL of scripts/postgres.sh, with a fake JPD.
 */
class McServerTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Each request the fake JPD receives, as method and URI; the list is thread-safe because the
     * handler runs on pool threads.
     */
    private static final List<String> jpdRequests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets these values while the JPD's handler threads read
     * them.
     */
    private static volatile int jpdStatus;
    private static volatile String jpdBody;
    private static volatile long jpdDelayMillis;
    private static com.sun.net.httpserver.HttpServer jpd;
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        jpd = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jpd.setExecutor(Executors.newCachedThreadPool());
        jpd.createContext("/", exchange -> {
            jpdRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                // A delay longer than the server's 1000 ms timeout makes a live call time out.
                Thread.sleep(jpdDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = jpdBody.getBytes(UTF_8);
            // For this JDK server -1 means no body, while 0 would mean a chunked body of unknown
            // length, so an empty body sends -1.
            exchange.sendResponseHeaders(jpdStatus, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jpd.start();
        // Port 0 lets the system pick a free port. Starting the server applies schema.sql first,
        // so the tables exist before the rows below are written.
        server = McServer.start(URI.create("http://127.0.0.1:0/"), McServer.dataSource(), new Timeouts(1000));
        // Grizzly's default listener is named grizzly, and its port is the one picked for port 0.
        base = "http://127.0.0.1:" + server.getListener("grizzly").getPort() + "/ui/v1/replications";
        String jpdUrl = "http://127.0.0.1:" + jpd.getAddress().getPort();
        try (Connection connection = McServer.dataSource().getConnection();
             Statement statement = connection.createStatement()) {
            // Emptying all three tables first keeps the fixture the same when the database is
            // reused between runs.
            statement.execute("TRUNCATE mc_replication_job, mc_replication, mc_jpd");
            // JPD-1's URL ends in a slash, which JpdBaseUrl drops before adding /artifactory.
            // JPD-2's URL ends in /legacy, and the trigger test expects calls to it without
            // /artifactory.
            statement.execute("INSERT INTO mc_jpd VALUES (1, '" + jpdUrl + "/', 0), (2, '" + jpdUrl + "/legacy', 1)");
            // Replication 10 pushes libs from JPD-1 to JPD-2. Replication 11 pulls docs with no
            // target JPD and has 0 in its last column, which the live test reads back as enabled
            // false.
            statement.execute("INSERT INTO mc_replication VALUES "
                    + "(10, 1, 2, 'http://t/libs-copy', 'libs', 'PUSH', 1), (11, 1, NULL, 'http://r/docs', 'docs', 'PULL', 0)");
            // Replication 10 gets two jobs, the later one ending at 3000; replication 11 gets one
            // running job, started at 5000, with no end and no duration.
            statement.execute("INSERT INTO mc_replication_job (replication_ref, started, last_completed, status, "
                    + "duration, strategy) VALUES (10, 1000, 2000, 'FINISHED', 1000, 'FULL'), "
                    + "(10, 2500, 3000, 'FAILED', 500, 'FULL'), (11, 5000, NULL, 'RUNNING', NULL, 'INCREMENTAL')");
        }
    }

    @AfterAll
    static void stop() {
        // shutdownNow doesn't wait for open requests, and stop(0) likewise gives the fake JPD no
        // grace period.
        server.shutdownNow();
        jpd.stop(0);
    }

    @BeforeEach
    void resetJpd() {
        jpdRequests.clear();
        jpdStatus = 200;
        jpdBody = "[]";
        jpdDelayMillis = 0;
    }

    private static HttpResponse<String> call(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = call("GET", path);
        // The body becomes the failure message, so an unexpected status shows the server's answer.
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    void summariesKeepTheNewestTargetOfEachReplication() throws Exception {
        JsonNode summaries = get("");

        // Only JPD-1 owns replications, so there is one summary; JPD-2 appears only as a target.
        assertEquals(1, summaries.size());
        assertEquals("JPD-1", summaries.get(0).get("jpd_id").asText());
        JsonNode targets = summaries.get(0).get("targets");
        assertEquals(2, targets.size());
        for (JsonNode target : targets) {
            if (target.get("source_repo").asText().equals("libs")) {
                assertEquals("JPD-2", target.get("jpd_id").asText());
                // Of replication 10's jobs, the FAILED one ending at 3000 is newer than the
                // FINISHED one ending at 2000, so it is the one shown.
                assertEquals("FAILED", target.get("status").asText());
                assertEquals(3000, target.get("last_completed").asLong());
            } else {
                assertEquals("RUNNING", target.get("status").asText());
                assertTrue(target.get("jpd_id").isNull());
            }
        }
    }

    @Test
    void cacheSplitsRunningFromNotRunningJobs() throws Exception {
        JsonNode jobs = get("/JPD-1/cache");

        JsonNode running = jobs.get("running");
        // The job started at 5000 is running; both libs jobs fall under not_running, each pointing
        // at the legacy JPD-2.
        assertEquals(1, running.size());
        assertEquals("docs", running.get(0).get("repo_key").asText());
        assertEquals("INCREMENTAL", running.get(0).get("strategy").asText());
        assertEquals(5000, running.get(0).get("started").asLong());
        JsonNode notRunning = jobs.get("not_running");
        assertEquals(2, notRunning.size());
        for (JsonNode job : notRunning) {
            assertEquals("libs", job.get("repo_key").asText());
            assertTrue(job.get("target").get("legacy").asBoolean());
            assertEquals("JPD-2", job.get("target").get("jpd_id").asText());
        }
    }

    @Test
    void liveJobsMergeTheJpdHistoryWithConfiguredReplications() throws Exception {
        // The second entry carries an unknown extra field, which is accepted because the client's
        // mapper ignores unknown properties.
        jpdBody = "[{\"jobDetails\": {\"jobStatus\": \"RUNNING\", \"startedAfter\": \"1970-01-01T00:00:04Z\"},"
                + " \"replicationDetails\": {\"replicationMetaData\": {\"sourceRepo\": \"libs\","
                + " \"targetUrl\": \"http://t/libs-copy\", \"replicationType\": \"PUSH\","
                + " \"replicationStrategy\": \"EVENT_BASED\"}}},"
                + " {\"jobDetails\": {\"jobStatus\": \"FINISHED\", \"startedAfter\": \"1970-01-01T00:00:02Z\","
                + " \"finishedBefore\": \"1970-01-01T00:00:09Z\"}, \"extra\": true,"
                + " \"replicationDetails\": {\"replicationMetaData\": {\"sourceRepo\": \"other\","
                + " \"targetUrl\": \"http://o/other\", \"replicationType\": \"PULL\", \"replicationStrategy\": \"FULL\"},"
                + " \"replicationStatistics\": {\"timeSpentReplicatingFilesInMillis\": 700, \"totalBytesTransferred\": 2048,"
                + " \"artifactsReplicatedSuccessfully\": 5, \"artifactsFailedToReplicate\": 1,"
                + " \"averageTransferRateInKbps\": 3}}}]";

        JsonNode jobs = get("/JPD-1?time_strategy=OVERLAPPING&started_after=1000&finished_before=9000");

        // The window and strategy reach the JPD as its camelCase query, under /artifactory because
        // JPD-1 isn't legacy.
        assertEquals(List.of("GET /artifactory/api/replications/jobs?timeStrategy=OVERLAPPING&startedAfter=1000"
                + "&finishedBefore=9000"), jpdRequests);
        JsonNode running = jobs.get("running");
        assertEquals(1, running.size());
        assertEquals("JPD-2", running.get(0).get("target").get("jpd_id").asText());
        assertEquals("EVENT_BASED", running.get(0).get("strategy").asText());
        // 00:00:04Z is 4 seconds after the epoch, reported as 4000 ms.
        assertEquals(4000, running.get(0).get("started").asLong());
        JsonNode notRunning = jobs.get("not_running");
        assertEquals(2, notRunning.size());
        // The job for other matches no configured replication but is still listed, with its own
        // target URL.
        JsonNode unconfigured = notRunning.get(0);
        assertEquals("other", unconfigured.get("repo_key").asText());
        assertEquals("http://o/other", unconfigured.get("target").get("repo_url").asText());
        assertEquals("PULL", unconfigured.get("replication_type").asText());
        assertEquals("FINISHED", unconfigured.get("status").asText());
        // finishedBefore of 00:00:09Z becomes a last_completed of 9000 ms.
        assertEquals(9000, unconfigured.get("last_completed").asLong());
        // The five statistics map in order to duration, size, success_count, failed_count and
        // transfer_rate.
        assertEquals(List.of(700L, 2048L, 5L, 1L, 3L), List.of(unconfigured.get("duration").asLong(),
                unconfigured.get("size").asLong(), unconfigured.get("success_count").asLong(),
                unconfigured.get("failed_count").asLong(), unconfigured.get("transfer_rate").asLong()));
        // docs is configured but has no job in the JPD's answer, so it is listed with a null
        // status.
        JsonNode withoutHistory = notRunning.get(1);
        assertEquals("docs", withoutHistory.get("repo_key").asText());
        assertEquals("PULL", withoutHistory.get("replication_type").asText());
        assertEquals(false, withoutHistory.get("enabled").asBoolean());
        assertTrue(withoutHistory.get("status").isNull());
    }

    @Test
    void triggerAsksTheLegacyJpdToRunTheReplication() throws Exception {
        // 202 lies in the 2xx range, and the execute call reads no body, so the trigger succeeds.
        jpdStatus = 202;
        jpdBody = "";

        assertEquals(204, call("POST", "/JPD-2/libs/trigger").statusCode());
        // JPD-2 is legacy, so the path follows its /legacy URL with no /artifactory segment.
        assertEquals(List.of("POST /legacy/api/replication/execute/libs"), jpdRequests);
    }

    @Test
    void malformedOrUnknownRequestsAreRefused() throws Exception {
        // 3 lacks the JPD- prefix, JPD-9 has no row, and SOMETIMES is no TimeStrategy; none of
        // these requests may reach the fake JPD.
        assertEquals(400, call("GET", "/3/cache").statusCode());
        assertEquals(404, call("GET", "/JPD-9/cache").statusCode());
        assertEquals(400, call("GET", "/JPD-1?time_strategy=SOMETIMES&started_after=0").statusCode());
        assertEquals(404, call("POST", "/JPD-9/libs/trigger").statusCode());
        assertTrue(jpdRequests.isEmpty());
    }

    @Test
    void failingOrSilentJpdGives500() throws Exception {
        jpdStatus = 500;
        jpdBody = "boom";
        // A 500 from the JPD fails both the live read and the trigger, and each answers 500.
        assertEquals(500, call("GET", "/JPD-1?time_strategy=CONTAINED&started_after=0").statusCode());
        assertEquals(500, call("POST", "/JPD-1/libs/trigger").statusCode());

        jpdStatus = 200;
        jpdBody = "[]";
        // 2000 ms exceeds the 1000 ms timeout given at startup, so the live read answers 500 as
        // well.
        jpdDelayMillis = 2000;
        assertEquals(500, call("GET", "/JPD-1?time_strategy=CONTAINED&started_after=0").statusCode());
    }
}
