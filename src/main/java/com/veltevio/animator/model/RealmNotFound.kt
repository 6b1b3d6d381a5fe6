/*
 * Thrown when a required Realm link is empty, with a message like "Not found image in layer."
 */
package com.veltevio.animator.model

class RealmNotFound(field: String, owner: String) :
    IllegalStateException("Not found $field in $owner.")
