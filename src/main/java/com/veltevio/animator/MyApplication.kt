package com.veltevio.animator

import android.app.Application
import android.content.res.Resources
import android.util.Log
import com.veltevio.animator.preferences.QuarobexPreferences
import com.veltevio.animator.repository.Repository
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexId
import com.quarobex.android.QuarobexListener
import io.realm.Realm
import java.util.Locale

class MyApplication: Application() {

    companion object {

        private const val TAG = "MyApplication"
        /**
         * Set only in onCreate; get() throws UninitializedPropertyAccessException if called before
         * that.
         */
        private lateinit var app: MyApplication

        fun get(): MyApplication {
            return app
        }
    }

    /**
     * Built on first access, not during onCreate.
     */
    val repo by lazy { Repository(applicationContext) }
    val quarobexPreferences: QuarobexPreferences by lazy { QuarobexPreferences(this) }

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        app = this

        // Reading showPrefix here creates quarobexPreferences on first use; the prefix is added
        // only when the stored flag is set.
        if (quarobexPreferences.showPrefix) {
            Quarobex.addQuarobexPrefix(true)
        }

        setupQuarobexListeners()
    }

    private fun setupQuarobexListeners() {
        // These callbacks only log; they change no state.
        Quarobex.setListener(object : QuarobexListener {
            override fun stringsUpdateStarted() {
                Log.d(TAG, "stringsUpdateStarted()")
            }

            override fun stringsUpdateNotNecessary() {
                Log.d(TAG, "stringsUpdateNotNecessary()")
            }

            override fun stringsLoaded(fromUpdate: Boolean, success: Boolean) {
                Log.d(TAG, "stringsLoaded(): fromUpdate $fromUpdate, success $success")
            }

            override fun stringsUpdateFailed(errorCode: Int) {
                Log.d(TAG, "stringsUpdateFailed(): $errorCode")
            }

            override fun stringsUpdateFinished() {
                Log.d(TAG, "stringsUpdateFinished")
            }

            override fun missingKeyFound(locale: Locale?, key: String) {
                Log.d(TAG, "missingKeyFound(): $key")
            }

            override fun missingTextFound(
                id: QuarobexId,
                locale: Locale,
                key: String
            ) {
                Log.d(TAG, "missingTextFound(): $key")
            }
        })
    }


    /**
     * Cached wrapper, paired with the hash code of the base resources it wraps; a different hash
     * forces a rebuild.
     */
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0
    private fun quarobexGetResourcesWrapper(resources: Resources): Resources? {
        // Call real getResources() first
        super.getResources()

        // Check whether the cached resources wrapper needs to be re-created
        if (quarobexResources == null
            || quarobexResourcesHash != resources.hashCode()
        ) {
            // (Re)create and save the cached resources wrapper
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        // Return cached resources wrapper
        return quarobexResources
    }

    /**
     * Every resource lookup through this application goes through the Quarobex wrapper instead of
     * the base resources.
     */
    override fun getResources(): Resources? {
        return quarobexGetResourcesWrapper(super.getResources())
    }
}
