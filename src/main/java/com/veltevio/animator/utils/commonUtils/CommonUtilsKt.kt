package com.veltevio.animator.utils.commonUtils

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "Animator"

/**
 * null, "" or text that is not a JSON object gives a new empty object.
 */
fun String?.safeJson(): JSONObject = try {
    JSONObject(this ?: "")
} catch (_: JSONException) {
    JSONObject()
}

fun JSONArray.toList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun List<JSONObject>.toJsonArray() = JSONArray(this)

fun List<Int>.toIntJsonArray() = JSONArray(this)

fun List<Long>.toLongJsonArray() = JSONArray(this)

fun JSONArray.toIntList(): List<Int> = (0 until length()).map { getInt(it) }

fun JSONArray.toLongList(): List<Long> = (0 until length()).map { getLong(it) }

fun JSONObject.optFloat(name: String, fallback: Float = 0f) = optDouble(name, fallback.toDouble()).toFloat()

fun JSONObject.getFloat(name: String) = getDouble(name).toFloat()

/**
 * NaN and the infinities become 0, since org.json refuses them.
 */
fun Float.makeFinite() = if (isFinite()) this else 0f

/**
 * The name itself when it is free, otherwise the name with the first free number from 2, e.g.
 * "Sky 2".
 */
fun Collection<String>.makeNameUnique(name: String): String {
    if (name !in this) return name
    return generateSequence(2) { it + 1 }.map { "$name $it" }.first { it !in this }
}

/**
 * A new default name: the base with the first free number from 1, e.g. "slot 1".
 */
fun Collection<String>.uniqueName(base: String): String =
    generateSequence(1) { it + 1 }.map { "$base $it" }.first { it !in this }

/**
 * Takes the item at from out of the list and puts it back at index to.
 */
fun <T> move(list: MutableList<T>, from: Int, to: Int) {
    list.add(to, list.removeAt(from))
}

fun logDebug(message: String) {
    Log.d(TAG, message)
}

fun Boolean.toInt() = if (this) 1 else 0
