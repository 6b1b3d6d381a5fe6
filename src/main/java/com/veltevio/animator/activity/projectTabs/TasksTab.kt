/*
 * Tasks tab of the project screen, which only hides or shows the llTasks layout and keeps the
 * interface's default selection behaviour.
 */
package com.veltevio.animator.activity.projectTabs

import android.widget.LinearLayout
import com.veltevio.animator.R
import com.veltevio.animator.activity.ProjectActivity
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible

class TasksTab(val activity: ProjectActivity) : ProjectActivityTab {
    /**
     * Passes straight to the interface default, so selection requests are ignored and
     * getSelectionEnabled reports false.
     */
    override fun enableSelectionMode(enabled: Boolean) {
        super.enableSelectionMode(enabled)
    }

    override fun getSelectionEnabled(): Boolean {
        return super.getSelectionEnabled()
    }

    override fun setGone() {
        activity.findViewById<LinearLayout>(R.id.llTasks).setGone()
    }

    override fun setVisible() {
        activity.findViewById<LinearLayout>(R.id.llTasks).setVisible()
    }
}
