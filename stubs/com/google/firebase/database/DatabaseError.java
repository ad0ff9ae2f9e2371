/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: a failed read. The in-memory tree has no rules, so nothing makes one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
