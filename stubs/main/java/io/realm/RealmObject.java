// Stand-in for Realm's RealmObject: base of the stored models; the real library's native core cannot run here.
package io.realm;

/**
 * Holds no instance fields, so Gson reads and writes the models as plain objects.
 */
public abstract class RealmObject {

    /**
     * Removes this very instance from the store; copies of it are not touched.
     */
    public final void deleteFromRealm() {
        Realm.eliminar(this);
    }

}
