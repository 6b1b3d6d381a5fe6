/*
 * Realm record holding the project settings JSON, the player object with its start coordinates,
 * and the main scene.
 */
package com.veltevio.animator.model

import io.realm.RealmObject

open class GameConfig : RealmObject() {
    var projectSettingsJson = ""
    var playerObject: Object? = null
    var playerStartX = 0
    var playerStartY = 0
    var mainScene: Scene? = null
    fun cascadeDelete() {
        deleteFromRealm()
    }
}
