package com.google.firebase.database;

/** Test access to the database stand-in: a fresh tree from the seed and no listeners left. */
public final class BaseDatosDePrueba {

    private BaseDatosDePrueba() {
    }

    public static void reiniciar() {
        Arbol.reiniciar();
    }
}
