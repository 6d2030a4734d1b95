/*
 * Stand-in for Realm's io.realm.RealmObject (see Realm.java): an object handed out by a Realm stays
 * valid while that Realm is open; an unmanaged one is always valid.
 */
package io.realm;

public abstract class RealmObject implements Cloneable {

    private transient Realm realm;

    public final boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E managedBy(Realm realm) {
        try {
            // A shallow clone keeps referenced objects shared, unlike Realm's deep copy.
            RealmObject copy = (RealmObject) clone();
            copy.realm = realm;
            return (E) copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
