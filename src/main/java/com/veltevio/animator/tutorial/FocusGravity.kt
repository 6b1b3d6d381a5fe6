package com.veltevio.animator.tutorial

/**
 * Where on the target the round hole is centred.
 */
enum class FocusGravity {
    CENTER
}
