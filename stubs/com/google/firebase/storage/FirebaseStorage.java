/*
 * Stand-in for Firebase Storage (the service can't be reached here), written for this app, not the
 * vendor's code: files are read from the folder named by the system property firebase.storage.dir.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCIA = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCIA;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
