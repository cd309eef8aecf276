/*
 * Starts the service: main reads its port, database login and asynchronous timeout from
 * environment variables, falling back to a default when a variable is unset or blank, then calls
 * start and parks its thread. start first runs the bundled schema script through a one-off
 * database connection, and only then builds a Jersey application. That application serves
 * ReplicationResource with JSON support, hands out JPD clients that share one HTTP/1.1 client, and
 * binds the DataSource and Timeouts for injection. Tests call start and dataSource directly with
 * their own URI and timeout.
 */
package org.jalrenor.mc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.mc.clients.JpdClientProvider;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.jdbc.repositories.DatabaseJobRunner;
import org.jalrenor.mc.replication.ReplicationFeatureBinder;
import org.jalrenor.mc.replication.ui.v1.ReplicationResource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the replication service over HTTP.
 */
@Slf4j
public final class McServer {

    private McServer() {
    }

    public static void main(String[] args) throws Exception {
        URI uri = URI.create("http://0.0.0.0:" + setting("MC_PORT", "8080") + "/");
        start(uri, dataSource(), new Timeouts(Integer.parseInt(setting("MC_ASYNC_TIMEOUT_MILLIS", "10000"))));
        log.info("Serving {}ui/v1/replications", uri);
        // Joining the current thread waits forever, which keeps main from returning while Grizzly
        // serves requests on its own threads.
        Thread.currentThread().join();
    }

    static DataSource dataSource() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(setting("MC_DB_URL", "jdbc:postgresql://localhost:5432/mc"));
        dataSource.setUser(setting("MC_DB_USER", "mc"));
        dataSource.setPassword(setting("MC_DB_PASSWORD", "mc"));
        return dataSource;
    }

    /**
     * Applies the schema, then serves the replication resource on {@code uri}.
     */
    public static HttpServer start(URI uri, DataSource dataSource, Timeouts timeouts) throws IOException {
        try (InputStream schema = McServer.class.getResourceAsStream("/schema.sql")) {
            String sql = new String(schema.readAllBytes(), StandardCharsets.UTF_8);
            // The whole script goes to the database as a single statement on a connection that
            // runJob closes afterwards; execute's boolean result is returned but not used.
            new DatabaseJobRunner().runJob(dataSource, connection -> {
                try (Statement statement = connection.createStatement()) {
                    return statement.execute(sql);
                }
            });
        }
        HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        ResourceConfig config = new ResourceConfig(ReplicationResource.class)
                .register(JacksonFeature.class)
                .register(new ReplicationFeatureBinder(new JpdClientProvider(httpClient)))
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        bind(dataSource).to(DataSource.class);
                        bind(timeouts).to(Timeouts.class);
                    }
                });
        return GrizzlyHttpServerFactory.createHttpServer(uri, config);
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }
}
