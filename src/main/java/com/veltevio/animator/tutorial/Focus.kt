package com.veltevio.animator.tutorial

/**
 * How much of the target the round hole shows: ALL of it, or a circle over its shorter side.
 */
enum class Focus {
    MINIMUM, ALL
}
