/*
 * Stand-in for Firebase Authentication (the service can't be reached here), written for this app,
 * not the vendor's code: the signed-in user.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
