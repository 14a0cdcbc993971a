/*
 * Encodes a photo's creation time and expiry deadline in its file name as
 * "<createdMillis>_<endMillis>.jpg" and parses them back out. An end of 0 means the photo never
 * expires. The parsers return -1 on malformed names, and isExpired treats them as expired.
 */
package com.tellavel.tools.expiryphoto.lib

import android.content.Context

import java.io.File

class Encoder {

    companion object {
        const val DIR = "photos"
        private const val EXPIRY_GRACE_MILLIS = 0L

        fun getDir(context: Context): File {
            return context.getExternalFilesDir(DIR)!!
        }

        fun generateFileName(expiryMillis: Long): String {
            val now = System.currentTimeMillis()
            // For example, now=1000 with expiryMillis=60000 gives "1000_61000.jpg", and
            // expiryMillis=0 gives "1000_0.jpg".
            val end = if (expiryMillis == 0L) 0 else now + expiryMillis
            return now.toString() + "_" + end.toString() + ".jpg"
        }

        /**
         * Keeps the original creation part but restarts the expiry from now. An unparseable old
         * name yields "-1_<end>.jpg".
         */
        fun renameFileName(oldFileName: String, expiryMillis: Long): String {
            val now = System.currentTimeMillis()
            val created = getCreated(oldFileName)
            val end = if (expiryMillis == 0L) 0 else now + expiryMillis
            return created.toString() + "_" + end.toString() + ".jpg"
        }

        fun getCreated(fileName: String): Long {
            val i = fileName.indexOf("_")
            // i > 0 requires a non-empty prefix before the underscore. Any parse failure falls
            // through to -1.
            if (i > 0) {
                val firstPart = fileName.substring(0, i)
                try {
                    return java.lang.Long.parseLong(firstPart)
                } catch (e: Exception) {
                }
            }
            return -1
        }

        fun getExpired(fileName: String): Long {
            // With no underscore, indexOf gives -1, so i is 0 and the text before the first dot is
            // parsed: "123.jpg" yields 123.
            val i = fileName.indexOf("_") + 1
            val j = fileName.indexOf(".", i)
            if (j > i) {
                val lastPart = fileName.substring(i, j)
                try {
                    return java.lang.Long.parseLong(lastPart)
                } catch (e: Exception) {
                }
            }
            return -1
        }

        fun isExpired(fileName: String): Boolean {
            try {
                val i = fileName.indexOf('_')
                if (i < 0) {
                    return true
                }
                val j = fileName.indexOf('.', i)
                // The search starts at the underscore, so this only triggers when there is no dot
                // after it.
                if (j < i + 1) {
                    return true
                }

                // an expiry of 0 means the file never expires
                val end: Long? = fileName.substring(i + 1, j).toLongOrNull()
                // A non-numeric end parses to null and counts as expired. With a grace of 0, a
                // file expires once the clock reaches its end value.
                if (end != null && (end == 0L || end > System.currentTimeMillis() + EXPIRY_GRACE_MILLIS)) {
                    return false
                }
            } catch (e: Exception) {
            }
            // expired, or the file name is invalid
            return true

        }

    }
}
