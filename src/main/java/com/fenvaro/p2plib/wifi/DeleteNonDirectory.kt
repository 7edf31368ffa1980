/*
 * Deletes the given path only when it is not a directory.
 */
package com.fenvaro.p2plib.wifi

import java.nio.file.Files
import java.nio.file.Path

private val DeleteNonDirectory: (Path) -> Unit = { path ->
    if (!Files.isDirectory(path)) {
        Files.delete(path)
    }
}
