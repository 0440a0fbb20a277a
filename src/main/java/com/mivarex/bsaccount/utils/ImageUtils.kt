/*
 * Re-encodes an image file as a JPEG at the target path, creating parent directories first. Any
 * exception is printed and reported as false.
 */
package com.mivarex.bsaccount.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

object ImageUtils {
    fun compressBitmap(file: File, target: String): Boolean {
        return try {
            // decodeFile returns null for an unreadable image; the compress call then throws, and
            // the catch returns false.
            val bitmap = BitmapFactory.decodeFile(file.path)
            val compressedFile = File(target)
            FileUtils.mkDirs(target)
            val fileOutputStream = FileOutputStream(compressedFile)
            fileOutputStream.use {
                // Quality 100 is the highest JPEG setting; use closes the stream even if compress
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.flush()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
