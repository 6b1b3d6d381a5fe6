/*
 * Realm record for a scene object that owns a list of animations. Its type is persisted as a
 * string, and its size is taken from the first animation.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Object : RealmObject(), Asset {
    @PrimaryKey
    override var id = 0L
    override var name = "obj0"
    var animations = RealmList<Animation>()

    // Stored as the enum name, exposed through objectType
    private var objectTypeStr = ObjectType.BACKGROUND.name
    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    var objectType: ObjectType
        get() = ObjectType.valueOf(objectTypeStr)
        set(value) {
            objectTypeStr = value.name
        }

    fun cascadeDelete() {
        // Deletes from a snapshot, since each deletion shrinks the live list.
        animations.toList().forEach { it.cascadeDelete() }
        deleteFromRealm()
    }

    fun key(): String {
        return "obj$id"
    }

    /**
     * Both dimensions are 0 when there are no animations.
     */
    val width get() = animations.firstOrNull()?.width ?: 0
    val height get() = animations.firstOrNull()?.height ?: 0

    companion object {
        fun init(realm: Realm): Object {
            return realm.createObject(Object::class.java, realm.generateId(Object::class)).also {
                // The default name is the key, for example "obj4" for id 4.
                it.name = it.key()
            }
        }
    }
}
