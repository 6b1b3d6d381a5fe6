/*
 * Starts a TutorialView builder for the given activity.
 */
package com.veltevio.animator.tutorial

import android.app.Activity

fun tutorialViewBuilder(activity: Activity) = TutorialView.Builder(activity)
