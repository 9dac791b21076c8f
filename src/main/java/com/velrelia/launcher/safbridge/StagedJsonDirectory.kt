/*
 * Gives each caller its own randomly named subdirectory under a shared root, where JSON pages are
 * written and read back by name. Each page is limited to MAX_BYTES. The first create for a given
 * root in this process deletes everything already in that root, then makes the session directory.
 * The set of cleared roots is only touched inside the synchronized create, and close removes the
 * session directory with all of its pages.
 */
package com.velrelia.launcher.safbridge

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

internal class StagedJsonDirectory private constructor(val directory: File) {
    val id: String get() = directory.name

    /**
     * The existence and size checks run before any reading, so a missing or oversized page fails
     * with IllegalStateException without being loaded.
     */
    fun read(name: String): JSONObject {
        val file = File(directory, name)
        check(file.isFile) { "JSON page is missing" }
        check(file.length() <= MAX_BYTES) {
            "JSON page exceeds the $MAX_BYTES byte limit"
        }
        return JSONObject(file.readText(Charsets.UTF_8))
    }

    fun write(name: String, value: JSONObject) {
        // The limit counts UTF-8 bytes of the serialized text, not characters. A page over 131072
        // bytes fails here with IllegalArgumentException, and no file is created.
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES) {
            "JSON page exceeds the $MAX_BYTES byte limit"
        }
        FileOutputStream(File(directory, name)).use { output ->
            output.write(bytes)
            output.flush()
            // Syncing the descriptor makes write return only after the bytes reach storage.
            output.fd.sync()
        }
    }

    fun close() {
        // Closing a directory that is already gone does nothing, so close may be called more than
        // once.
        if (directory.exists() && !directory.deleteRecursively()) {
            throw IOException("Could not remove staged JSON files")
        }
    }

    companion object {
        const val MAX_BYTES = 128 * 1024
        private val initializedRoots = mutableSetOf<String>()

        @Synchronized
        fun create(root: File): StagedJsonDirectory {
            if (!root.isDirectory) {
                check(root.mkdirs()) { "Could not create JSON staging directory" }
            }
            // Sessions left behind by an earlier process are cleared once per root.
            if (!initializedRoots.contains(root.absolutePath)) {
                val files = root.listFiles()
                    ?: throw IllegalStateException("Could not inspect JSON staging directory")
                files.forEach { file ->
                    check(file.deleteRecursively()) {
                        "Could not remove abandoned JSON staging files"
                    }
                }
                initializedRoots.add(root.absolutePath)
            }
            val session = File(root, UUID.randomUUID().toString())
            // mkdir fails rather than reusing a directory if the name already exists.
            check(session.mkdir()) { "Could not create JSON staging session" }
            return StagedJsonDirectory(session)
        }
    }
}
