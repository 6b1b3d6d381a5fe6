/*
 * Persists one placement of an arbitrary obj at integer x, y with a scale factor, under a
 * generated primary key; cascadeDelete removes only this row.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class SceneObject : RealmObject() {
    @PrimaryKey
    var id = 0L

    var x = 0
    var y = 0
    var scale = 1.0

    var obj: Any? = null


    fun cascadeDelete() {
        this.deleteFromRealm()
    }

    @Throws(Throwable::class)
    fun getObjReq(): Any {
        // Throws RealmNotFound when obj was never set or has been cleared.
        return obj ?: throw RealmNotFound("obj", "SceneObject")
    }

    // Creates a new managed SceneObject in the realm holding the given obj.
    fun init(realm: Realm, obj: Any): SceneObject {
        return realm.createObject<SceneObject>(realm.generateId(SceneObject::class)).also {
            it.obj = obj
        }
    }
}
