/*
 * Empty-message checked exception that ServerAccessor throws on an HTTP 410 reply.
 */
package com.galvinor.datacapture.sync;

public class NeedTokenRefreshException extends Exception {
    public NeedTokenRefreshException() {
        super("");
    }
}
