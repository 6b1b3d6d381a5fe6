// Stands in for io.realm.kotlin, Realm's Kotlin extensions: createObject<T>(primaryKey).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel

inline fun <reified T : RealmModel> Realm.createObject(primaryKeyValue: Any?): T =
    createObject(T::class.java, primaryKeyValue)

