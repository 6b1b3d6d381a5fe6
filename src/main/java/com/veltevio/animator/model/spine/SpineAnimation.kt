/*
 * Persists one named Spine animation whose timelines are kept as a JSON string; init creates it
 * with a generated primary key, and cascadeDelete removes only this object, which links to no
 * children.
 */
package com.veltevio.animator.model.spine

import com.veltevio.animator.utils.realmUtils.generateId

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class SpineAnimation : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String = "anim0"
    var timelinesJson: String = ""

    fun cascadeDelete() {
        deleteFromRealm()
    }
    companion object {
        fun init(realm: Realm) : SpineAnimation {
            return realm.createObject(realm.generateId(SpineAnimation::class))
        }
    }
}
