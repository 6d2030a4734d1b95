/*
 * Stand-in for Realm's io.realm.RealmQuery (see Realm.java): a query over all stored objects of a
 * class.
 */
package io.realm;

import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** The first stored object, managed by the querying Realm, or null when there is none. */
    public E findFirst() {
        List<RealmObject> rows = Realm.table(clazz);
        // Works on a closed Realm, unlike Realm, which throws IllegalStateException.
        return rows.isEmpty() ? null : clazz.cast(rows.get(0)).managedBy(realm);
    }
}
