/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: a failed read. The in-memory tree has no rules, so nothing makes one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
