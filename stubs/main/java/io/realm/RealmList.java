// Stand-in for Realm's RealmList: a model's list of linked objects, stored with the model that holds it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /**
     * Queries within this list only.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(new ArrayList<>(this));
    }

}
