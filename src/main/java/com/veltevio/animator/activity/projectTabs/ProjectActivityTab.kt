/*
 * Tab of a project screen that can be hidden or shown; selection mode is off by default.
 */
package com.veltevio.animator.activity.projectTabs

interface ProjectActivityTab {
    fun setGone()
    fun setVisible()
    fun enableSelectionMode(enabled: Boolean) = Unit
    fun getSelectionEnabled(): Boolean = false
}
