/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: a location in the in-memory tree, optionally filtered by the value
 * of one child.
 */
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> ruta;
    /** Child whose value orders/filters the children, or null. */
    final String orden;
    /** Value that child must have (String, Boolean, Long or Double), or null for no filter. */
    final Object igual;

    Query(List<String> ruta, String orden, Object igual) {
        this.ruta = ruta;
        this.orden = orden;
        this.igual = igual;
    }

    /** One onDataChange with the current value, posted to the main looper. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Arbol.registrar(this, listener, true);
    }

    /** onDataChange now (posted) and after every change of the value. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Arbol.registrar(this, listener, false);
        return listener;
    }

    /** onChildAdded for every current child, then added/changed/removed as children change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Arbol.registrar(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Arbol.quitar(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Arbol.quitar(this, listener);
    }

    public Query orderByChild(String path) {
        return new Query(ruta, path, null);
    }

    public Query equalTo(String value) {
        return new Query(ruta, orden, value);
    }

    public Query equalTo(boolean value) {
        return new Query(ruta, orden, value);
    }

    public Query equalTo(double value) {
        return new Query(ruta, orden, Arbol.aArbol(value));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(ruta);
    }
}
