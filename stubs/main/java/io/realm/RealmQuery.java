// Stand-in for Realm's RealmQuery: filters and sorts stored objects by their fields, read by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are joined with AND; fields may be dotted paths such as "compania.companiaId".
 */
public class RealmQuery<E> {

    private final List<E> fuente;
    private final List<Predicate<E>> condiciones = new ArrayList<>();
    private Comparator<E> orden;

    RealmQuery(List<E> fuente) {
        this.fuente = fuente;
    }

    public RealmQuery<E> equalTo(String campo, String valor) {
        return filtrar(campo, v -> iguales(v, valor));
    }

    public RealmQuery<E> equalTo(String campo, Long valor) {
        return filtrar(campo, v -> iguales(v, valor));
    }

    public RealmQuery<E> equalTo(String campo, Integer valor) {
        return filtrar(campo, v -> iguales(v, valor));
    }

    public RealmQuery<E> lessThanOrEqualTo(String campo, double valor) {
        return filtrar(campo, v -> v instanceof Number && comparar((Number) v, valor) <= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String campo, double valor) {
        return filtrar(campo, v -> v instanceof Number && comparar((Number) v, valor) >= 0);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String campo, Sort sort) {
        Comparator<E> ascendente = (a, b) -> compararValores(Campos.valor(a, campo), Campos.valor(b, campo));
        orden = sort == Sort.DESCENDING ? ascendente.reversed() : ascendente;
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> resultados = new RealmResults<>();
        for (E objeto : fuente) {
            if (cumple(objeto)) {
                resultados.add(objeto);
            }
        }
        if (orden != null) {
            resultados.sort(orden);
        }
        return resultados;
    }

    /**
     * The first match in the query's order, or null when nothing matches.
     */
    public E findFirst() {
        RealmResults<E> resultados = findAll();
        return resultados.isEmpty() ? null : resultados.get(0);
    }

    private RealmQuery<E> filtrar(String campo, Predicate<Object> prueba) {
        // The field path is resolved only when findAll tests an object, so a wrong name on an
        // empty source passes silently; Realm throws IllegalArgumentException when the condition
        // is added.
        condiciones.add(objeto -> prueba.test(Campos.valor(objeto, campo)));
        return this;
    }

    private boolean cumple(E objeto) {
        for (Predicate<E> condicion : condiciones) {
            if (!condicion.test(objeto)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value whose type differs from the field's, such as a String for a long field, just fails
     * to match here; Realm throws IllegalArgumentException for that mismatch.
     */
    private static boolean iguales(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return comparar((Number) a, (Number) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * Compares numbers of any boxed type: integers as longs, the rest as doubles.
     */
    private static int comparar(Number a, Number b) {
        if (esEntero(a) && esEntero(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean esEntero(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /**
     * Nulls first, numbers by value, anything else by its natural order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compararValores(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return comparar((Number) a, (Number) b);
        }
        return ((Comparable) a).compareTo(b);
    }

}
