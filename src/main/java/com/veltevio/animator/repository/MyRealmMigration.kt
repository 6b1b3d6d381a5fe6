/*
 * Upgrades a project's Realm schema one version at a time up to DB_VERSION. migrate runs each step
 * whose start matches a running counter, so an old database passes through every later step in
 * order. Each step adds fields and fills existing rows through transform.
 */
package com.veltevio.animator.repository

import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.spine.Attachment
import com.veltevio.animator.model.spine.Spine
import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmSchema

class MyRealmMigration : RealmMigration {
	companion object {
		/**
		 * Repository passes this as the schema version, so raising it without adding a step makes
		 * migrate throw.
		 */
		const val DB_VERSION = 3L
	}

	private fun migrate0_1(schema: RealmSchema) {
		schema.get(Spine::class.java.simpleName)!!
			.addField(Spine::isExample.name, Boolean::class.java)

		val oldExampleNames = setOf("Anthony", "Rocket", "Knight", "Lamp")
		// Existing Spine rows become examples only if their name is in oldExampleNames.
		schema.get(Spine::class.java.simpleName)!!.transform { obj ->
			val spineName = obj.getString(Spine::name.name)
			obj.setBoolean(Spine::isExample.name, oldExampleNames.contains(spineName))
		}
	}

	private fun migrate1_2(schema: RealmSchema) {
		// The old shiftAfterCrop values are dropped rather than converted, and existing rows get
		// -1 for both crop fields.
		schema.get(Attachment::class.java.simpleName)!!
			.removeField("shiftAfterCrop")
			.addField(Attachment::cropX.name, Int::class.java)
			.addField(Attachment::cropY.name, Int::class.java)
			.transform { obj ->
				obj.setInt(Attachment::cropX.name, -1)
				obj.setInt(Attachment::cropY.name, -1)
			}
	}

	private fun migrate2_3(schema: RealmSchema) {
		schema.get(DrawConfig::class.java.simpleName)!!
			.addField(DrawConfig::latestLayer.name, Int::class.java)
			.transform { obj->
				obj.setInt(DrawConfig::latestLayer.name, -1)
			}
	}

	/**
	 * Any two instances compare equal, so configurations built with separate instances stay equal.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		return javaClass == other?.javaClass
	}

	override fun hashCode(): Int {
		return javaClass.hashCode()
	}

	override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
		val schema = realm.schema

		var currentVersion = oldVersion
		if (currentVersion == 0L) {
			migrate0_1(schema)
			currentVersion++
		}
		if (currentVersion == 1L) {
			migrate1_2(schema)
			currentVersion++
		}
		if (currentVersion == 2L) {
			migrate2_3(schema)
			currentVersion++
		}

		// For example, with oldVersion 1 and newVersion 4, steps 1→2 and 2→3 run and the counter
		// stops at 3, so this throws.
		if (currentVersion < newVersion) {
			throw IllegalStateException("Migration missing from v$currentVersion to v$newVersion")
		}

	}
}
