/*
 * Checked error raised when a JPD URL won't parse or lacks an http(s) host.
 */
package org.jalrenor.mc.clients;

public class InvalidJpdBaseUrlException extends Exception {
    public InvalidJpdBaseUrlException(String url) {
        super("Invalid JPD url '" + url + "'");
    }
}
