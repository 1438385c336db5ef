// Stand-in for Realm's RealmResults: the managed objects a query found, in order.
package io.realm;

import java.util.ArrayList;

/**
 * A snapshot: objects stored or deleted later do not change it.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {
    }

    /**
     * Queries within these results only.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(new ArrayList<>(this));
    }

}
