/*
 * Persists a scene in Realm with a background and its scale, left and right neighbouring scenes,
 * world padding and an ordered list of placed scene objects. init creates the managed row under a
 * generated primary key and attaches the background. cascadeDelete removes every listed object
 * before deleting the scene itself.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Scene : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String = "scene0"
    var leftScene: Scene? = null
    var rightScene: Scene? = null
    var background: Background? = null
    var backgroundScale = 1.0
    var worldPaddingTop = 0
    var worldPaddingLeft = 0
    var worldPaddingRight = 0
    var worldPaddingBottom = 0

    var sceneObjects = RealmList<SceneObject>()

    fun cascadeDelete() {
        // The list is copied first because deleting an object also drops it from this live
        // RealmList, which would shift the items during iteration.
        sceneObjects.toList().forEach{ it.cascadeDelete() }
        this.deleteFromRealm()
    }

    fun getBackgroundReq(): Background = background ?: throw RealmNotFound("background", "Scene")

    companion object {
        fun init(realm: Realm, background: Background): Scene {
            return realm.createObject<Scene>(realm.generateId(Scene::class)).also {
                it.background = background
            }
        }
    }

    /**
     * For example, id 7 gives "scene7".
     */
    fun key() = "scene$id"
}
