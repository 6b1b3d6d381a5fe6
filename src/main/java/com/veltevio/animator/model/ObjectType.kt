/*
 * Object categories, persisted by constant name, so renaming a constant breaks stored values.
 */
package com.veltevio.animator.model

enum class ObjectType {
    BACKGROUND,
    FOREGROUND,
    COLLIDE,
    COLLECT
}
