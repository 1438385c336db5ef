// Stand-in for Realm's database: an in-memory object store for the process; the real library's native core cannot run here.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every instance, on any thread, sees the same store. Writes take effect at once; objects found by
 * queries are the stored ones, and their setters change them. As in Realm, a write transaction
 * belongs to the thread, whichever of its instances began it, one at a time; cancelling it, or
 * closing the thread's last open instance during it, puts back the objects stored when it began
 * (changes made through setters stay).
 */
public class Realm {

    /**
     * Stored objects by class; guarded by itself.
     */
    private static final Map<Class<?>, List<RealmObject>> TABLAS = new HashMap<>();

    /**
     * This thread's open instances, and the tables as they were when its write transaction began
     * (null outside one).
     */
    private static final ThreadLocal<int[]> ABIERTAS = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<Map<Class<?>, List<RealmObject>>> TRANSACCION = new ThreadLocal<>();

    private boolean cerrada;

    private Realm() {
        ABIERTAS.get()[0]++;
    }

    /**
     * Nothing to open: the store lives in memory.
     */
    public static void init(Context context) {
    }

    /**
     * Each new default configuration starts with an empty store.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (TABLAS) {
            TABLAS.clear();
        }
        TRANSACCION.remove();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
        if (!cerrada) {
            cerrada = true;
            if (--ABIERTAS.get()[0] == 0 && isInTransaction()) {
                cancelTransaction();
            }
        }
    }

    public void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("This thread is already in a write transaction");
        }
        Map<Class<?>, List<RealmObject>> antes = new HashMap<>();
        synchronized (TABLAS) {
            for (Map.Entry<Class<?>, List<RealmObject>> e : TABLAS.entrySet()) {
                antes.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        TRANSACCION.set(antes);
    }

    public void commitTransaction() {
        TRANSACCION.remove();
    }

    public boolean isInTransaction() {
        return TRANSACCION.get() != null;
    }

    public void cancelTransaction() {
        Map<Class<?>, List<RealmObject>> antes = TRANSACCION.get();
        TRANSACCION.remove();
        synchronized (TABLAS) {
            TABLAS.clear();
            TABLAS.putAll(antes);
        }
    }

    /**
     * Stores a deep copy, replacing the stored object with the same primary key if there is one.
     */
    public void insertOrUpdate(RealmObject objeto) {
        RealmObject copia = Campos.copiar(objeto);
        Field clave = Campos.clavePrimaria(objeto.getClass());
        synchronized (TABLAS) {
            List<RealmObject> tabla = tabla(objeto.getClass());
            if (clave != null) {
                Object valor = Campos.valor(copia, clave.getName());
                for (int i = 0; i < tabla.size(); i++) {
                    if (Objects.equals(Campos.valor(tabla.get(i), clave.getName()), valor)) {
                        tabla.set(i, copia);
                        return;
                    }
                }
            }
            tabla.add(copia);
        }
    }

    /**
     * Stores a new object with that primary key and returns it, so its setters change the stored one.
     */
    public <E extends RealmObject> E createObject(Class<E> clase, Object primaryKeyValue) {
        E objeto = Campos.nuevo(clase);
        Campos.escribir(Campos.clavePrimaria(clase), objeto, primaryKeyValue);
        synchronized (TABLAS) {
            tabla(clase).add(objeto);
        }
        return objeto;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clase) {
        synchronized (TABLAS) {
            return new RealmQuery<>(new ArrayList<>((List<E>) (List<?>) tabla(clase)));
        }
    }

    /**
     * Deep copies that can be changed without touching the store.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objetos) {
        List<E> copias = new ArrayList<>();
        for (E objeto : objetos) {
            copias.add(Campos.copiar(objeto));
        }
        return copias;
    }

    public <E extends RealmObject> E copyFromRealm(E objeto) {
        return Campos.copiar(objeto);
    }

    static void eliminar(RealmObject objeto) {
        synchronized (TABLAS) {
            List<RealmObject> tabla = TABLAS.get(objeto.getClass());
            if (tabla != null) {
                tabla.removeIf(o -> o == objeto);
            }
        }
    }

    private static List<RealmObject> tabla(Class<?> clase) {
        List<RealmObject> tabla = TABLAS.get(clase);
        if (tabla == null) {
            tabla = new ArrayList<>();
            TABLAS.put(clase, tabla);
        }
        return tabla;
    }

}
