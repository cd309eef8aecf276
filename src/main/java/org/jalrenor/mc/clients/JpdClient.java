/*
 * Sends body-less JSON requests to one JPD and returns a future of the decoded body, resolving
 * each path against the JPD's Artifactory URL. The response is checked and decoded when it
 * arrives, and the caller's callbacks hear the outcome once the future settles. ReplicationClient
 * builds its calls on send.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.replication.ReplicationClient;
import org.jalrenor.mc.clients.rest.RestCallbacks;

/**
 * Client of one JPD's Artifactory REST API.
 */
@RequiredArgsConstructor
public class JpdClient {
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final JpdBaseUrl jpdBaseUrl;

    public ReplicationClient replications() {
        return new ReplicationClient(this);
    }

    /**
     * Calls {@code path} under the Artifactory url; the body is read as {@code type}, or ignored when it is null.
     */
    public <T> CompletableFuture<T> send(String method, String path, @Nullable TypeReference<T> type,
                                         RestCallbacks callbacks) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(jpdBaseUrl.getArtifactoryUrl() + path))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("Accept", "application/json")
                .build();
        // A non-2xx answer or unreadable JSON makes read throw, so the returned future completes
        // exceptionally.
        CompletableFuture<T> result = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> read(request, response, type));
        // whenComplete returns a separate stage that is not kept, so an exception thrown by a
        // callback never reaches the returned future.
        result.whenComplete((value, error) -> {
            if (error == null) {
                callbacks.onSuccess();
            } else {
                callbacks.onFailure(error);
            }
        });
        return result;
    }

    private <T> T read(HttpRequest request, HttpResponse<String> response, @Nullable TypeReference<T> type) {
        // Integer division groups status codes by hundreds, so only 200 to 299 pass: 202 / 100 is
        // 2, while 500 / 100 is 5, which throws with the body in the message.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(request.method() + " " + request.uri() + " answered "
                    + response.statusCode() + ": " + response.body());
        }
        try {
            return type == null ? null : objectMapper.readValue(response.body(), type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
