package org.jalrenor.mc.clients;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Url of a JPD. A legacy JPD is a standalone Artifactory, whose url is the Artifactory url;
 * otherwise Artifactory is under {@code <url>/artifactory}.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class JpdBaseUrl {
    String url;
    boolean legacy;

    public static JpdBaseUrl create(String url, boolean legacy) throws InvalidJpdBaseUrlException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new InvalidJpdBaseUrlException(url);
        }
        // Only absolute http or https urls with a host are accepted. For example, "localhost:8080"
        // parses with scheme "localhost" and no host, so it is rejected.
        if (uri.getHost() == null || !List.of("http", "https").contains(uri.getScheme())) {
            throw new InvalidJpdBaseUrlException(url);
        }
        return new JpdBaseUrl(url.endsWith("/") ? url.substring(0, url.length() - 1) : url, legacy);
    }

    public String getArtifactoryUrl() {
        return legacy ? url : url + "/artifactory";
    }
}
