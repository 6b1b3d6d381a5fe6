/*
 * Runs Scene queries and changes on the Realm borrowed from a ProjectRepo, which owns that Realm
 * and closes it.
 */
package com.veltevio.animator.repository

import com.veltevio.animator.model.Background
import com.veltevio.animator.model.Scene
import com.veltevio.animator.utils.realmUtils.transaction
import io.realm.Realm

class SceneRepo(private val projectRepo: ProjectRepo) {
	val realm: Realm get() = projectRepo.realm

	fun findAllScenes(): List<Scene> = realm.where(Scene::class.java).findAll()

	/**
	 * Returns the first match, and an unknown id throws RealmNotFoundId instead of returning null.
	 */
	fun findSceneById(id: Long) = realm.where(Scene::class.java).equalTo("id", id).findFirst()
		?: throw RealmNotFoundId("scene", id)

	fun initScene(background: Background) = Scene.init(realm, background).apply {
		name = background.name
	}

	fun isSceneNameUnique(name: String) = realm.where(Scene::class.java)
		.equalTo(Scene::name.name, name)
		.findFirst() == null

	fun removeScene(scene: Scene) {
		// The delete runs inside executeTransaction because Realm rejects writes made outside a
		// transaction.
		realm.executeTransaction { scene.cascadeDelete() }
	}

	fun <T> transaction(block: SceneRepo.() -> T) = realm.transaction { block() }
}
