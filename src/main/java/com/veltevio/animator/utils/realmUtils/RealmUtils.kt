/*
 * Creates Realm objects with the next free id and wraps blocks in write transactions that commit
 * on success and cancel when the block throws.
 */
package com.veltevio.animator.utils.realmUtils

import io.realm.Realm
import io.realm.RealmObject
import kotlin.reflect.KClass

inline fun <reified T : RealmObject> Realm.createWithId(): T {
    return createObject(T::class.java, generateId(T::class))
}

/**
 * Takes the largest stored id plus one, so an empty table gives 1 and a max of 7 gives 8.
 */
fun <T : RealmObject> Realm.generateId(kClass: KClass<T>): Long = (this.where(kClass.java).max("id")?.toLong() ?: 0L) + 1

/**
 * When the block throws, the transaction is cancelled and the error passed on.
 */
inline fun <T> Realm.transaction(transaction: () -> T): T {
    beginTransaction()
    val result = try { transaction() } catch (e: Throwable) { cancelTransaction(); throw e }
    commitTransaction()
    return result
}

inline fun <T, O : RealmObject> O.transaction(transaction: O.() -> T): T {
    realm?.beginTransaction()
    val result = try { transaction(this) } catch (e: Throwable) { realm?.cancelTransaction(); throw e }
    realm?.commitTransaction()
    return result
}
