/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: the value of a location of the in-memory tree at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object valor;
    private final String orden;

    DataSnapshot(DatabaseReference ref, Object valor, String orden) {
        this.ref = ref;
        this.valor = valor;
        this.orden = orden;
    }

    /** String, Boolean, Long, Double, Map or List (children keyed 0..n-1), or null; a fresh copy. */
    public Object getValue() {
        return Arbol.copia(valor);
    }

    /** The value mapped with Gson (fields by name); null when there is no value. */
    public <T> T getValue(Class<T> valueType) {
        Object v = getValue();
        if (v == null) return null;
        if (valueType.isInstance(v)) return valueType.cast(v);
        return Arbol.GSON.fromJson(Arbol.aJson(valor), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Arbol.get(valor, Arbol.ruta(Collections.<String>emptyList(), path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        for (String clave : Arbol.claves(valor, orden)) {
            hijos.add(new DataSnapshot(ref.child(clave), Arbol.hijos(valor).get(clave), null));
        }
        return hijos;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return valor != null;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
