/*
 * Realm model for a background asset. init builds its layered image and draw configuration. Scenes
 * link back to it through their background field.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Background : RealmObject(), Asset {
    override var name: String = "bg0"
    @PrimaryKey
    override var id: Long = 0
    var image: LayeredImage? = null
    val imageReq get() = image ?: throw RealmNotFound("image", "bg")

    var drawConfig: DrawConfig? = null
    val drawConfigReq get() = drawConfig ?: throw RealmNotFound("drawConfig", "bg")

    /**
     * Realm fills this inverse relation with every Scene whose background field points here.
     */
    @LinkingObjects("background")
    val scenes: RealmResults<Scene>? = null

    fun key(): String {
        // For id 5 this gives "bg5", which names the background and keys its layered image.
        return "bg$id"
    }

    fun cascadeDelete() {
        drawConfig?.cascadeDelete()
        image?.cascadeDelete()
        // Scenes that use this background are deleted, not just unlinked. toList copies the live
        // results first.
        scenes?.toList()?.forEach { it.deleteFromRealm() }

        deleteFromRealm()
    }

    companion object {
        fun init(realm: Realm): Background {
            return realm.createObject<Background>(realm.generateId(Background::class)).apply {

                name = key()
                drawConfig = DrawConfig.init(realm)
                image = LayeredImage.init(realm, key())
            }
        }

    }
}
