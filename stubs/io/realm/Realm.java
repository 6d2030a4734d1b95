/*
 * Stand-in for Realm's io.realm.Realm: Realm's native library does not load on the JVM. The data
 * lives in memory for the process, and init starts it empty.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        tables.clear();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the body with no rollback, unlike Realm, which cancels the transaction on an exception.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /** Stores a copy of the object and returns that copy, managed by this Realm. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // There is no open-transaction check here; Realm throws IllegalStateException outside a
        // transaction.
        tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object.managedBy(null));
        return object.managedBy(this);
    }

    static List<RealmObject> table(Class<?> clazz) {
        return tables.getOrDefault(clazz, Collections.emptyList());
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
