package org.jalrenor.mc.clients.rest;

/**
 * Hears whether a REST call to a JPD succeeded.
 */
public interface RestCallbacks {
    default void onSuccess() {
    }

    default void onFailure(Throwable error) {
    }

    /**
     * Both callbacks do nothing. This is for callers that only use the returned future.
     */
    static RestCallbacks noop() {
        return new RestCallbacks() {
        };
    }
}
