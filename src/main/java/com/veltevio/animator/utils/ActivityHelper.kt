package com.veltevio.animator.utils

import android.app.Activity
import android.content.Intent

/**
 * Starts activities for a result and runs the callback stored under the request code when the
 * result comes back. Callers store the callback under _requestCounter, start with that code, then
 * advance the counter.
 */
class ActivityHelper(val activity: Activity) {
    val _resultsMap: MutableMap<Int, (resultCode: Int, data: Intent?) -> Unit> = mutableMapOf()
    var _requestCounter = 0

    fun startForResult(intent: Intent, callback: (resultCode: Int, data: Intent?) -> Unit) {
        _resultsMap[_requestCounter] = callback
        activity.startActivityForResult(intent, _requestCounter)
        _requestCounter++
    }

    /**
     * Each callback runs once: it is removed before it runs.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        _resultsMap.remove(requestCode)?.invoke(resultCode, data)
    }
}
