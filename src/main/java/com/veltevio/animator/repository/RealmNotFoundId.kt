/*
 * Reports a lookup that failed, naming the record kind and its id.
 */
package com.veltevio.animator.repository

class RealmNotFoundId(what: String, id: Long) :
	IllegalArgumentException("Not found $what with id $id")
