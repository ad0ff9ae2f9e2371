/*
 * Stand-in for Firebase Authentication (the service can't be reached here), written for this app,
 * not the vendor's code: the signed-in user is the id in the system property firebase.auth.uid.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCIA = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCIA;
    }

    /** Read on every call; null when the property is unset. */
    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.auth.uid");
        return uid == null ? null : new FirebaseUser(uid);
    }
}
