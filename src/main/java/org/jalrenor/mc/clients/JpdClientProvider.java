/*
 * Hands out per-JPD clients that all share one HTTP client and one ObjectMapper. The mapper reads
 * java.time values and ignores JSON fields that have no matching property.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.http.HttpClient;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JpdClientProvider {
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Makes a fresh client on each call; the client holds only the shared references and the given
     * URL.
     */
    public JpdClient get(JpdBaseUrl jpdBaseUrl) {
        return new JpdClient(httpClient, objectMapper, jpdBaseUrl);
    }
}
