/*
 * Realm model for one animation: frames in order, plus a draw configuration and a sprite image.
 * init creates the animation and its children together, and cascadeDelete removes the children
 * before the animation itself.
 */
package com.veltevio.animator.model

import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Animation : RealmObject() {
    var ownerKey: String = "obj0"
    var name: String = "obj0_anim0"
    var shiftX: Int = 0
    var shiftY: Int = 0

    var fps: Double = 4.0
    var isLoop: Boolean = false

    var spriteSaved: Boolean = false
    var spriteImage: ImageFile? = null
    /**
     * Throws RealmNotFound instead of returning null, so code that needs the sprite fails at once.
     */
    val spriteImageReq get() = spriteImage ?: throw RealmNotFound("spriteImage", "animation")

    /**
     * Size comes from the first frame's image, so an animation with no frames, or whose first
     * frame has no image, reports 0.
     */
    val width get() = frames.firstOrNull()?.image?.width ?: 0
    val height get() = frames.firstOrNull()?.image?.height ?: 0

    @PrimaryKey
    var id: Long = 0

    var frames: RealmList<Frame> = RealmList()

    var drawConfig: DrawConfig? = null
    val drawConfigReq get() = drawConfig ?: throw RealmNotFound("drawConfig", "anim")

    fun key(): String {
        // For ownerKey "obj0" and id 3 this gives "obj0_anim3".
        return "${ownerKey}_anim$id"
    }

    fun cascadeDelete() {
        drawConfig?.cascadeDelete()
        // toList copies the frames first, so the loop does not run over the live list while its
        // elements are deleted.
        frames.toList().forEach { it.cascadeDelete() }
        spriteImage?.cascadeDelete()
        deleteFromRealm()
    }

    companion object {
        fun init(realm: Realm, ownerKey: String): Animation {
            return realm.createObject<Animation>(realm.generateId(Animation::class))
                .apply {
                    this.ownerKey = ownerKey
                    // Set after ownerKey, because key() reads ownerKey and the sprite image is
                    // keyed by the same value.
                    name = key()
                    drawConfig = DrawConfig.init(realm)
                    spriteImage = ImageFile.init(realm, key())
                }
        }
    }
}
