// Stands in for io.realm.RealmObject, the base class of the stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm owner;

    /** The store this object lives in; null while unmanaged or once deleted. */
    public Realm getRealm() {
        return owner;
    }

    public void deleteFromRealm() {
        if (owner == null) throw new IllegalStateException("This object is not in a Realm.");
        owner.delete(this);
    }
}
