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
 * Every instance, on any thread, sees the same store. Writes take effect at once, so a transaction
 * only groups them; objects found by queries are the stored ones, and their setters change them.
 */
public class Realm {

    /**
     * Stored objects by class; guarded by itself.
     */
    private static final Map<Class<?>, List<RealmObject>> TABLAS = new HashMap<>();

    private Realm() {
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
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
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
