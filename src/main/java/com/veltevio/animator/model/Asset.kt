/*
 * Shared contract for assets that have an editable name and an id.
 */
package com.veltevio.animator.model

interface Asset {
    var name: String
    val id: Long
}
