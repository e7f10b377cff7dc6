/*
 * Stand-in for the outside sign-in SDK's error type: a message.
 */
package com.jalnoza.android.engage;

public class JREngageError {
    private final String message;

    public JREngageError(String message) {
        this.message = message;
    }
}
