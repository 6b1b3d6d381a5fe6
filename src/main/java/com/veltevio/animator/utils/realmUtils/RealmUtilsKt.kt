package com.veltevio.animator.utils.realmUtils

import io.realm.Realm
import io.realm.RealmObject
import kotlin.reflect.KClass

inline fun <reified T : RealmObject> Realm.createWithId(): T {
    return createObject(T::class.java, generateId(T::class))
}

/**
 * The next id is the current max "id" plus one; an empty table gives 1.
 */
fun <T : RealmObject> Realm.generateId(kClass: KClass<T>): Long = (this.where(kClass.java).max("id")?.toLong() ?: 0L) + 1

inline fun <T> Realm.transaction(transaction: () -> T): T {
    beginTransaction()
    val result = transaction()
    commitTransaction()
    return result
}

inline fun <T, O : RealmObject> O.transaction(transaction: O.() -> T): T {
    // An unmanaged object has no realm, so the block then runs outside any transaction.
    realm?.beginTransaction()
    val result = transaction(this)
    realm?.commitTransaction()
    return result
}
