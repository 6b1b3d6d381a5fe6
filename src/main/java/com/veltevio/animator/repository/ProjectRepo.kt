/*
 * Opens one project's Realm and lazily loads its single GameConfig, creating it in a transaction
 * if none exists. projectSettings parses that config's JSON once, callers edit the object, and
 * saveProjectSettings writes it back.
 */
package com.veltevio.animator.repository

import com.veltevio.animator.model.GameConfig
import com.veltevio.animator.utils.realmUtils.transaction
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable

class ProjectRepo(val repo: Repository, internal val projectName: String) : Closeable {
	val realm = repo.initRealmForProject(projectName)

	val gameConfig by lazy {
		realm.where(GameConfig::class.java).findFirst()
			?: realm.transaction {
				realm.createObject(GameConfig::class.java)
			}
	}

	val projectSettings by lazy {
		try {
			// Malformed JSON yields an empty object, so a later save overwrites it.
			JSONObject(gameConfig.projectSettingsJson)
		} catch (_: JSONException) {
			JSONObject()
		}
	}

	override fun close() {
		realm.close()
	}

	fun saveProjectSettings() {
		gameConfig.transaction {
			projectSettingsJson = projectSettings.toString()
		}
	}
}
