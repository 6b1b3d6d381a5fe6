/*
 * Realm model for editor state: the recent color palette, last frame and layer, background color
 * and brush state as JSON. Each Animation and Background creates one with init and removes it with
 * cascadeDelete.
 */
package com.veltevio.animator.model

import android.graphics.Color
import com.veltevio.animator.utils.realmUtils.generateId
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import io.realm.kotlin.createObject

open class DrawConfig : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    @Required
    var latestColors: RealmList<Int> = RealmList(*initialColors)
    var latestFrame: Int = 0
    var latestLayer: Int = 0

    var backgroundColor = 0
    var brushStateJson: String = ""

    fun cascadeDelete() {
        latestColors.deleteAllFromRealm()
        deleteFromRealm()
    }

    fun setLatestColors(intArray: IntArray) {
        latestColors.clear()
        // Replaces the palette, so its length becomes the array's length and is not held at ten.
        latestColors.addAll(intArray.toTypedArray())
    }

    /**
     * Copies every setting except id, so this object keeps its own primary key.
     */
    fun copyFromOther(other: DrawConfig) {
        this.backgroundColor = other.backgroundColor
        latestColors.clear()
        // Values are copied element by element, so the two configs do not share one list.
        latestColors.addAll(other.latestColors)
        this.latestFrame = other.latestFrame
        this.latestLayer = other.latestLayer
        this.brushStateJson = other.brushStateJson
    }

    companion object {
        // Black first, the rest white
        val initialColors = Array(10) { i -> if (i == 0) Color.BLACK else Color.WHITE }
        fun init(realm: Realm): DrawConfig = realm.createObject(realm.generateId(DrawConfig::class))

    }
}
