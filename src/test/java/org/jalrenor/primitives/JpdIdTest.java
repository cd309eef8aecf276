/*
 * Checks that JpdId maps a numeric key to its JPD-<key> text and back, and that every other
 * spelling is rejected.
 */
package org.jalrenor.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JpdIdTest {

    @Test
    void publicIdIsJpdDashKey() throws Exception {
        assertEquals(3, JpdId.of("JPD-3").getKey());
        assertEquals("JPD-3", JpdId.of(3).getValue());
        assertEquals(JpdId.of(3), JpdId.of("JPD-3"));
    }

    @Test
    void anyOtherFormIsInvalid() {
        // JPD-03 breaks the no-leading-zero rule, and the 20-digit key exceeds the 18 digits the
        // pattern allows.
        for (String id : new String[] {"3", "JPD-", "jpd-3", "JPD-3x", "JPD--3", "JPD-03", "JPD-99999999999999999999"}) {
            assertThrows(InvalidJpdIdException.class, () -> JpdId.of(id), id);
        }
    }
}
