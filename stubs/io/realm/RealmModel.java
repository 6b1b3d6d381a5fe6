// Stands in for io.realm.RealmModel, the marker interface of Realm's stored classes.
package io.realm;

public interface RealmModel {
}
