/*
 * Makes sure the parent directory of a file path exists, creating missing levels. Returns false
 * only when that creation fails.
 */
package com.mivarex.bsaccount.Utils

import java.io.File

object FileUtils {
    fun mkDirs(path: String): Boolean {
        val parentFile = File(path).parentFile
        if (parentFile != null) {
            if (!parentFile.exists()) {
                return parentFile.mkdirs()
            }
        }
        return true
    }
}
