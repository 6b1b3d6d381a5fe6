/*
 * Adds File helpers for listing subdirectories and renaming a file within its parent directory.
 */
package com.veltevio.animator.utils.fileUtils

import java.io.File
import java.io.FileFilter

fun File.listDirs(): Array<File>? = listFiles(FileFilter { it.isDirectory })

fun File.rename(newName: String): Boolean {
    return renameTo(parentFile.resolve(newName))
}
