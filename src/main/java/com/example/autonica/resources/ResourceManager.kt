/*
 * Maps relative resource paths to files under a directory named autonica inside the app's files
 * directory, and offers existence, size, timestamp, delete and wipe helpers over them. initialize
 * must run first to store the application context, and every path call otherwise throws
 * IllegalStateException through checkInitialized. Each public path method goes through getFile,
 * which normalizes the path and rejects .. segments.
 */
package com.example.autonica.resources

import android.content.Context
import java.io.File

/**
 * Central resource storage for the whole application.
 *
 * All application resources are stored below a single root directory:
 *
 * filesDir/autonica/
 */
object ResourceManager {

    private const val ROOT_DIRECTORY = "autonica"

    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // The root is created eagerly so later writes only need to create their own parent
        // folders.
        getRootDirectory().mkdirs()
    }

    private fun checkInitialized() {
        if (applicationContext == null) {
            error("ResourceManager is not initialized")
        }
    }

    fun getRootDirectory(): File {
        checkInitialized()

        return File(
            applicationContext!!.filesDir,
            ROOT_DIRECTORY
        )
    }

    fun getFile(relativePath: String): File {
        checkInitialized()

        val normalizedPath =
            normalizePath(relativePath)

        return File(
            getRootDirectory(),
            normalizedPath
        )
    }

    fun exists(relativePath: String): Boolean {
        return getFile(relativePath).isFile
    }

    /**
     * A directory and a missing path both give 0L, the same value getSize returns, so 0 cannot
     * tell an absent file from an empty one.
     */
    fun getLastModified(relativePath: String): Long {
        val file = getFile(relativePath)

        return if (file.isFile) {
            file.lastModified()
        } else {
            0L
        }
    }

    fun getSize(relativePath: String): Long {
        val file = getFile(relativePath)

        return if (file.isFile) {
            file.length()
        } else {
            0L
        }
    }

    /**
     * Returns the resolved target after creating its parent folders; a failed mkdirs is ignored,
     * so callers learn of it only when they write.
     */
    fun createParentDirectory(
        relativePath: String
    ): File {
        val targetFile = getFile(relativePath)

        targetFile.parentFile?.mkdirs()

        return targetFile
    }

    fun setLastModified(
        relativePath: String,
        modified: Long
    ): Boolean {
        val file = getFile(relativePath)

        return if (!file.isFile) {
            false
        } else {
            file.setLastModified(modified)
        }
    }

    fun delete(
        relativePath: String
    ): Boolean {
        val targetFile = getFile(relativePath)

        // An already absent target counts as deleted; a non-empty directory makes File.delete
        // return false.
        return if (!targetFile.exists()) {
            true
        } else {
            targetFile.delete()
        }
    }

    /**
     * Removes every stored resource, then recreates the empty root so later calls can still write.
     */
    fun clear() {
        val rootDirectory = getRootDirectory()

        if (rootDirectory.exists()) {
            rootDirectory.deleteRecursively()
        }

        rootDirectory.mkdirs()
    }

    /**
     * Example: ' \a//./b.png' becomes a/b.png, while x/../y throws IllegalArgumentException; the
     * .. check runs before empty and . segments are dropped.
     */
    private fun normalizePath(source: String): String {
        val normalized =
            source
                .trim()
                .replace('\\', '/')
                .trimStart('/')

        if (normalized.isEmpty()) {
            throw IllegalArgumentException(
                "Empty resource path"
            )
        }

        val segments = normalized.split('/')

        if (segments.any { segment -> segment == ".." }) {
            throw IllegalArgumentException(
                "Invalid resource path: $source"
            )
        }

        return segments
            .filter { segment ->
                segment.isNotEmpty() && segment != "."
            }
            .joinToString(separator = "/")
    }
}
