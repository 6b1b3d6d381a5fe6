/*
 * Maps project names to folders under the app's files directory and opens each project's Realm
 * there with the shared migration and schema version.
 */
package com.veltevio.animator.repository

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File

class Repository(private val applicationContext: Context) {
	fun getCacheDir(): File = applicationContext.cacheDir
	/**
	 * mkdirs runs on every call, so the returned folders exist even on first use.
	 */
	fun getProjectsDir() = applicationContext.filesDir.resolve("projects").apply { mkdirs() }
	fun getProjectDir(projectName: String) = getProjectsDir().resolve(projectName).apply { mkdirs() }

	fun initRealmForProject(projectName: String) = Realm.getInstance(
		RealmConfiguration.Builder()
			.directory(getProjectDir(projectName))
			.name("database.realm")
			.schemaVersion(MyRealmMigration.DB_VERSION)
			.migration(MyRealmMigration())
			.build()
	)!!
}
