package org.jalrenor.primitives;

import lombok.Value;

/**
 * Id of a JPD: its database key, shown to users as {@code JPD-<key>}.
 */
@Value(staticConstructor = "of")
public class JpdId {
    private static final String PREFIX = "JPD-";

    long key;

    public static JpdId of(String value) throws InvalidJpdIdException {
        // At most 18 digits always fit in a long, since 10^18 - 1 is below 9.22 * 10^18. Having no
        // leading zeros gives each key one text form, so "JPD-03" is rejected.
        if (value == null || !value.matches(PREFIX + "(0|[1-9]\\d{0,17})")) {
            throw new InvalidJpdIdException(value);
        }
        // This is the of(long) factory that @Value generates.
        return of(Long.parseLong(value.substring(PREFIX.length())));
    }

    public String getValue() {
        return PREFIX + key;
    }
}
