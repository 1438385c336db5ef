// Part of the Realm stand-in: reads, writes and deep-copies the models' fields by reflection.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class Campos {

    private Campos() {
    }

    /**
     * The field of that name in the class or its superclasses, private ones included.
     */
    static Field campo(Class<?> clase, String nombre) {
        for (Class<?> c = clase; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nombre);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Sigue con la superclase.
            }
        }
        throw new IllegalArgumentException("No existe el campo " + nombre + " en " + clase.getName());
    }

    /**
     * Value at a dotted path such as "compania.companiaId"; null when a link on the way is null.
     */
    static Object valor(Object objeto, String ruta) {
        for (String nombre : ruta.split("\\.")) {
            if (objeto == null) {
                return null;
            }
            objeto = leer(campo(objeto.getClass(), nombre), objeto);
        }
        return objeto;
    }

    /**
     * The field marked with @PrimaryKey, or null when the class has none.
     */
    static Field clavePrimaria(Class<?> clase) {
        for (Class<?> c = clase; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Sets the field, turning a number into the field's own integer type (an int key into a long).
     */
    static void escribir(Field f, Object objeto, Object valor) {
        Class<?> tipo = f.getType();
        if (valor instanceof Number && (tipo == long.class || tipo == Long.class)) {
            valor = ((Number) valor).longValue();
        } else if (valor instanceof Number && (tipo == int.class || tipo == Integer.class)) {
            valor = ((Number) valor).intValue();
        }
        try {
            f.set(objeto, valor);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E nuevo(Class<E> clase) {
        try {
            Constructor<E> constructor = clase.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deep copy: linked models and RealmLists are copied too, other values (strings, numbers) shared.
     */
    @SuppressWarnings("unchecked")
    static <E> E copiar(E objeto) {
        if (objeto instanceof RealmList) {
            RealmList<Object> copia = new RealmList<>();
            for (Object elemento : (RealmList<?>) objeto) {
                copia.add(copiar(elemento));
            }
            return (E) copia;
        }
        if (!(objeto instanceof RealmObject)) {
            return objeto;
        }
        E copia = (E) nuevo(objeto.getClass());
        for (Class<?> c = objeto.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    escribir(f, copia, copiar(leer(f, objeto)));
                }
            }
        }
        return copia;
    }

    private static Object leer(Field f, Object objeto) {
        try {
            return f.get(objeto);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

}
