/*
 * Stand-in for Firebase Realtime Database (the service can't be reached here), written for this
 * app, not the vendor's code: the in-memory tree shared by the whole process and the listeners
 * registered on it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A node is null (absent), String, Boolean, Long, Double or a TreeMap of non-null children. Nodes
 * are never changed once built (a write copies the maps along its path), so a node kept by a
 * snapshot stays as it was.
 */
final class Arbol {

    static final Gson GSON = new Gson();

    /** Firebase key order: integer keys first, numerically, then the rest as text. */
    static final Comparator<String> CLAVES = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = entero(a), y = entero(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Object raiz = semilla();
    private static final List<Registro> registros = new ArrayList<>();
    private static long ultimoTiempo = 0;
    private static long secuencia = 0;

    private Arbol() {
    }

    /** A listener on a query; ultimo is the value it was last told about. */
    private static final class Registro {
        final Query query;
        final Object oyente;
        final boolean unaVez;
        Object ultimo;
        boolean activo = true;

        Registro(Query query, Object oyente, boolean unaVez) {
            this.query = query;
            this.oyente = oyente;
            this.unaVez = unaVez;
        }
    }

    private static Object semilla() {
        String archivo = System.getProperty("firebase.database.seed");
        if (archivo == null || !new File(archivo).canRead())
            return null;
        try (Reader in = new InputStreamReader(new FileInputStream(archivo), StandardCharsets.UTF_8)) {
            return desdeJson(JsonParser.parseReader(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- paths and reading ----

    static List<String> ruta(List<String> base, String path) {
        List<String> r = new ArrayList<>(base);
        // Path parts are not checked here, so any text becomes a key; Firebase rejects a path
        // containing ".", "#", "$", "[" or "]" with a DatabaseException.
        for (String parte : path.split("/")) {
            if (!parte.isEmpty()) r.add(parte);
        }
        return Collections.unmodifiableList(r);
    }

    static Object get(Object nodo, List<String> ruta) {
        for (String parte : ruta) {
            if (!(nodo instanceof Map)) return null;
            nodo = ((Map<?, ?>) nodo).get(parte);
        }
        return nodo;
    }

    /** What a query sees: the node at its path, only the children that pass its filter. */
    private static Object vista(Object arbol, Query q) {
        Object nodo = get(arbol, q.ruta);
        if (q.orden == null || q.igual == null)
            return nodo;
        if (!(nodo instanceof Map))
            return null;
        List<String> hijo = ruta(Collections.<String>emptyList(), q.orden);
        TreeMap<String, Object> filtrado = new TreeMap<>(CLAVES);
        for (Map.Entry<String, Object> e : hijos(nodo).entrySet()) {
            if (q.igual.equals(get(e.getValue(), hijo))) filtrado.put(e.getKey(), e.getValue());
        }
        return filtrado.isEmpty() ? null : filtrado;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> hijos(Object nodo) {
        return nodo instanceof Map ? (Map<String, Object>) nodo : Collections.<String, Object>emptyMap();
    }

    /** Child keys in key order, or by the value of child `orden` when it is set. */
    static List<String> claves(Object nodo, String orden) {
        final Map<String, Object> h = hijos(nodo);
        List<String> lista = new ArrayList<>(h.keySet());
        if (orden != null) {
            final List<String> hijo = ruta(Collections.<String>emptyList(), orden);
            Collections.sort(lista, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = comparar(get(h.get(a), hijo), get(h.get(b), hijo));
                    return c != 0 ? c : CLAVES.compare(a, b);
                }
            });
        }
        return lista;
    }

    /** Firebase value order: absent, false, true, numbers, texts, objects. */
    private static int comparar(Object a, Object b) {
        int c = Integer.compare(rango(a), rango(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rango(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    // ---- writing and listeners ----

    static synchronized void escribir(Map<List<String>, Object> cambios) {
        Object nueva = raiz;
        for (Map.Entry<List<String>, Object> e : cambios.entrySet()) {
            nueva = poner(nueva, e.getKey(), 0, e.getValue());
        }
        raiz = nueva;
        for (Registro r : registros) {
            if (r.unaVez) continue;
            Object ahora = vista(raiz, r.query);
            if (Objects.equals(r.ultimo, ahora)) continue;
            Object antes = r.ultimo;
            r.ultimo = ahora;
            avisar(r, antes, ahora);
        }
    }

    private static Object poner(Object nodo, List<String> ruta, int i, Object valor) {
        if (i == ruta.size()) return valor;
        TreeMap<String, Object> m = new TreeMap<>(CLAVES);
        m.putAll(hijos(nodo));
        String clave = ruta.get(i);
        Object hijo = poner(m.get(clave), ruta, i + 1, valor);
        if (hijo == null) m.remove(clave);
        else m.put(clave, hijo);
        return m.isEmpty() ? null : m;
    }

    static synchronized void registrar(Query q, Object oyente, boolean unaVez) {
        Registro r = new Registro(q, oyente, unaVez);
        r.ultimo = vista(raiz, q);
        registros.add(r);
        avisar(r, null, r.ultimo);
    }

    /** Stops every registration of that listener at the query's path. */
    static synchronized void quitar(Query q, Object oyente) {
        for (int i = registros.size() - 1; i >= 0; i--) {
            Registro r = registros.get(i);
            if (r.oyente == oyente && r.query.ruta.equals(q.ruta)) {
                r.activo = false;
                registros.remove(i);
            }
        }
    }

    /** For tests: back to the seed, every listener stopped. */
    static synchronized void reiniciar() {
        for (Registro r : registros) {
            r.activo = false;
        }
        registros.clear();
        raiz = semilla();
    }

    private static synchronized void terminar(Registro r) {
        r.activo = false;
        registros.remove(r);
    }

    /** Posts the events for a change from antes to ahora; a stopped listener gets nothing more. */
    private static void avisar(final Registro r, final Object antes, final Object ahora) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DatabaseReference ref = r.query.getRef();
                if (r.oyente instanceof ValueEventListener) {
                    if (!r.activo) return;
                    if (r.unaVez) terminar(r);
                    ((ValueEventListener) r.oyente).onDataChange(new DataSnapshot(ref, ahora, r.query.orden));
                    return;
                }
                ChildEventListener oyente = (ChildEventListener) r.oyente;
                Map<String, Object> a = hijos(antes), b = hijos(ahora);
                for (String k : claves(antes, r.query.orden)) {
                    if (!r.activo) return;
                    if (!b.containsKey(k)) oyente.onChildRemoved(new DataSnapshot(ref.child(k), a.get(k), null));
                }
                String previo = null;
                for (String k : claves(ahora, r.query.orden)) {
                    if (!r.activo) return;
                    DataSnapshot snap = new DataSnapshot(ref.child(k), b.get(k), null);
                    if (!a.containsKey(k)) oyente.onChildAdded(snap, previo);
                    else if (!a.get(k).equals(b.get(k))) oyente.onChildChanged(snap, previo);
                    previo = k;
                }
            }
        });
    }

    /** Push key: fixed-width time and counter, so keys sort in creation order. */
    static synchronized String clavePush() {
        long t = Math.max(System.currentTimeMillis(), ultimoTiempo);
        secuencia = t == ultimoTiempo ? secuencia + 1 : 0;
        ultimoTiempo = t;
        // Push keys here are "-" followed by 19 digits: 13 for the time and 6 for the counter.
        // Firebase's push IDs instead encode the time in its own 64-character alphabet and follow
        // it with random characters. Code that only relies on keys being unique and sorting by
        // creation sees no difference. Code that parses or shows the key does.
        return String.format(Locale.US, "-%013d%06d", t, secuencia);
    }

    // ---- conversions ----

    /** Java value (Map, list, array, String, Boolean, number or any object via Gson) to a node. */
    static Object aArbol(Object valor) {
        if (valor == null || valor instanceof String || valor instanceof Boolean) return valor;
        if (valor instanceof Number) return numero((Number) valor);
        if (valor instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) valor;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> nodo = new TreeMap<>(CLAVES);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object hijo = aArbol(e.getValue());
                if (hijo != null) nodo.put(String.valueOf(e.getKey()), hijo);
            }
            return nodo.isEmpty() ? null : nodo;
        }
        if (valor instanceof Collection) return aArbol(((Collection<?>) valor).toArray());
        if (valor.getClass().isArray()) {
            TreeMap<String, Object> nodo = new TreeMap<>(CLAVES);
            for (int i = 0; i < Array.getLength(valor); i++) {
                Object hijo = aArbol(Array.get(valor, i));
                if (hijo != null) nodo.put(String.valueOf(i), hijo);
            }
            return nodo.isEmpty() ? null : nodo;
        }
        // Other objects are mapped with Gson field by field, private fields included, and getters
        // are ignored. Firebase's own mapper goes by public fields and getter/setter methods and
        // honours its @Exclude annotation, so the keys stored for a class can differ from those
        // Firebase would write.
        return desdeJson(GSON.toJsonTree(valor));
    }

    static Object desdeJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return numero(p.getAsNumber());
            return p.getAsString();
        }
        TreeMap<String, Object> nodo = new TreeMap<>(CLAVES);
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                Object hijo = desdeJson(a.get(i));
                if (hijo != null) nodo.put(String.valueOf(i), hijo);
            }
        } else {
            JsonObject o = json.getAsJsonObject();
            if (o.size() == 1 && o.has(".sv") && "timestamp".equals(o.get(".sv").getAsString()))
                return System.currentTimeMillis();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                Object hijo = desdeJson(e.getValue());
                if (hijo != null) nodo.put(e.getKey(), hijo);
            }
        }
        return nodo.isEmpty() ? null : nodo;
    }

    /** Whole numbers become Long, the rest Double. */
    private static Object numero(Number n) {
        String texto = n.toString();
        if (texto.matches("-?\\d+")) {
            try {
                return Long.parseLong(texto);
            } catch (NumberFormatException e) {
                // too big for a long: kept as a double below
            }
        }
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
        return d;
    }

    /** Node to JSON; array-like maps become arrays. */
    static JsonElement aJson(Object nodo) {
        if (nodo instanceof String) return new JsonPrimitive((String) nodo);
        if (nodo instanceof Boolean) return new JsonPrimitive((Boolean) nodo);
        if (nodo instanceof Number) return new JsonPrimitive((Number) nodo);
        Map<String, Object> m = hijos(nodo);
        int largo = largoLista(m);
        if (largo >= 0) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < largo; i++) {
                Object hijo = m.get(String.valueOf(i));
                a.add(hijo == null ? null : aJson(hijo));
            }
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : m.entrySet()) o.add(e.getKey(), aJson(e.getValue()));
        return o;
    }

    /** Fresh copy of a node for callers: Map, or List for array-like maps. */
    static Object copia(Object nodo) {
        if (!(nodo instanceof Map)) return nodo;
        Map<String, Object> m = hijos(nodo);
        int largo = largoLista(m);
        if (largo >= 0) {
            List<Object> lista = new ArrayList<>();
            for (int i = 0; i < largo; i++) lista.add(copia(m.get(String.valueOf(i))));
            return lista;
        }
        TreeMap<String, Object> r = new TreeMap<>(CLAVES);
        for (Map.Entry<String, Object> e : m.entrySet()) r.put(e.getKey(), copia(e.getValue()));
        return r;
    }

    /** As Firebase: all keys are integers >= 0 and the largest is below twice the count; else -1. */
    private static int largoLista(Map<String, Object> m) {
        long mayor = -1;
        for (String k : m.keySet()) {
            Long i = entero(k);
            if (i == null || i < 0) return -1;
            mayor = Math.max(mayor, i);
        }
        return m.isEmpty() || mayor >= 2L * m.size() ? -1 : (int) mayor + 1;
    }

    private static Long entero(String clave) {
        if (!clave.matches("-?[1-9]\\d{0,9}|0")) return null;
        long v = Long.parseLong(clave);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }
}
