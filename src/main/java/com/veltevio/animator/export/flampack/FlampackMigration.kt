/*
 * Upgrades a parsed flampack JSON tree in place to version 4 by running the step migrations in
 * order, starting from the version stored in the tree. migrate reads the version, and each step
 * then rewrites the spine and slot arrays through migrateJSONArray. Steps run one after another,
 * so a version 1 tree gets all three steps.
 */
package com.veltevio.animator.export.flampack

import com.veltevio.animator.utils.commonUtils.toJsonArray
import com.veltevio.animator.utils.commonUtils.toList
import org.json.JSONArray
import org.json.JSONObject

object FlampackMigration {
    const val CURRENT_VERSION = 4

    /**
     * Turns the integer x, y and rotation of each slot into floats in a new jsonData object and
     * leaves the original fields on the slot. A tree with no spines only gets an empty spines
     * array, because there is nothing to convert.
     */
    private fun migrate1_2(root: JSONObject) {
        if (!root.has("spines")) {
            root.put("spines", JSONArray())
            return
        }
        root.migrateJSONArray("spines") { spine ->
            spine.migrateJSONArray("slots") { slot ->
                val x = slot.getInt("x")
                val y = slot.getInt("y")
                val rotation = slot.getInt("rotation")
                val jsonData = JSONObject()
                jsonData.put("x", x.toFloat())
                jsonData.put("y", y.toFloat())
                jsonData.put("rotation", rotation.toFloat())
                slot.put("jsonData", jsonData)
            }
        }
    }
    private fun migrate2_3(root: JSONObject) {
        // One timestamp and one counter serve the whole tree, so layer ids are unique across all
        // spines: two layers in the first spine get 1 and 2, and the next spine starts at 3.
        val currentTimeMillis = System.currentTimeMillis()
        var idCounter = 0L
        root.migrateJSONArray("spines") { spine ->
            val layerNamesToIds = mutableMapOf<String, Long>()
            val uncroppedImage = spine.getJSONObject("uncroppedImage")
            uncroppedImage.migrateJSONArray("layers") { layer ->
                idCounter++
                layer.put("id", idCounter)
                layer.put("lastEdited", currentTimeMillis)
                val name = layer.getString("name")
                // If two layers share a name, the later id wins.
                layerNamesToIds[name] = idCounter
            }
            spine.migrateJSONArray("slots") { slot ->
                val slotName = slot.getString("name")
                // An attachment is bound only when a layer has the same name as its slot; other
                // attachments are left unchanged.
                slot.migrateJSONArray("attachments") { attachment ->
                    if (layerNamesToIds.containsKey(slotName)) {
                        attachment.put("boundLayerId", layerNamesToIds.getValue(slotName))
                        attachment.put("boundLayerLastEdited", currentTimeMillis)
                    }
                }
            }
        }
    }

    private fun migrate3_4(root: JSONObject) {
        root.migrateJSONArray("spines") { spine ->
            spine.migrateJSONArray("slots") { slot ->
                val jsonData = slot.getJSONObject("jsonData")
                val boneId = jsonData.getInt("boneId")
                // The boneId is removed before jsonData is given to the attachments, so it ends up
                // on the slot alone; every attachment of the slot gets the same jsonData object.
                jsonData.remove("boneId")
                slot.put("boneId", boneId)
                slot.migrateJSONArray("attachments") { attachment ->
                    attachment.put("jsonData", jsonData)
                }
            }
        }
    }

    // Applies func to every object of the named array and writes the array back.
    fun JSONObject.migrateJSONArray(name: String, func: (JSONObject) -> Unit) {
        val list = getJSONArray(name).toList()
        list.forEach { func(it) }
        put(name, list.toJsonArray())
    }

    /**
     * A version of 4 or any other value matches no branch and leaves the tree untouched.
     */
    fun migrate(jo: JSONObject) {
        var i = jo.getInt("version")
        if (i == 1) {
            migrate1_2(jo)
            i++
        }
        if (i == 2) {
            migrate2_3(jo)
            i++
        }
        if (i == 3) {
            migrate3_4(jo)
        }
    }
}
