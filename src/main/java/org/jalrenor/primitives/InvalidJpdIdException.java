/*
 * Checked error for an id that isn't JPD- followed by a key.
 */
package org.jalrenor.primitives;

public class InvalidJpdIdException extends Exception {
    public InvalidJpdIdException(String jpdId) {
        super("Invalid JPD id '" + jpdId + "'");
    }
}
