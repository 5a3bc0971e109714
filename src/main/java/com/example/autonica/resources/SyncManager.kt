/*
 * Mirrors a server-side file set onto local storage: it fetches a JSON manifest, picks which
 * update files to keep, downloads each file whose local copy is missing or differs, then removes
 * local files the manifest no longer lists. Ordinary resources go through ResourceManager and
 * update files through UpdateFileManager, chosen per path by UpdateFileManager.isUpdatePath. Each
 * download is written to a temporary file and checked against the manifest's size and optional
 * SHA-256. Only then does it replace the target and take the server's modification time.
 * synchronize drives the whole sequence: a manifest failure aborts the run, while a failed file
 * download is only counted as skipped.
 */
package com.example.autonica.resources

import com.example.autonica.logging.AppLog
import com.example.autonica.server.ServerResourceManager
import com.example.autonica.update.UpdateFileManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

object SyncManager {

    private const val MANIFEST_FILE = "manifest.php"

    /**
     * Timeouts are in milliseconds and are used for both the manifest request and every file
     * request.
     */
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000
    /**
     * Top-level directories under the resource root that deleteObsoleteFiles leaves alone, even
     * though the manifest never lists them.
     */
    private val LOCAL_ONLY_DIRECTORIES = setOf("logs")
    /**
     * Compared against normalized paths; the trailing slash keeps a path such as
     * "images/logos/a.png" from matching.
     */
    private const val STARTUP_LOGO_DIRECTORY = "images/logo/"

    /**
     * Read on every access, so a changed ServerResourceManager.SERVER takes effect at the next
     * manifest request.
     */
    private val serverRoot: String
        get() = ServerResourceManager.SERVER

    /**
     * One manifest entry. path is already normalized, modifiedSeconds is in seconds and is
     * multiplied by 1000 before any comparison, and sha256 is lowercase or null when the manifest
     * gives none.
     */
    private data class ServerFile(
        val path: String,
        val modifiedSeconds: Long,
        val size: Long,
        val sha256: String?
    )

    /**
     * success is true only when no file was skipped. deleted also counts update files removed by
     * UpdateFileManager. When the run aborts, all counts are zero.
     */
    data class SyncResult(
        val success: Boolean,
        val downloaded: Int,
        val deleted: Int,
        val unchanged: Int,
        val error: String? = null
    )

    fun synchronize(): SyncResult {
        return try {
            val remoteFiles = loadManifest()
            val remoteUpdatePaths = remoteFiles
                .map { it.path }
                .filter { UpdateFileManager.isUpdatePath(it) }
            // Update files are narrowed separately: only paths returned by selectServerUpdatePaths
            // stay active, and the rest are neither checked nor downloaded.
            val selectedUpdatePaths = UpdateFileManager
                .selectServerUpdatePaths(remoteUpdatePaths, 3)

            // Startup logo files are downloaded first, then everything else by path
            val activeRemoteFiles = remoteFiles.filter { serverFile ->
                !UpdateFileManager.isUpdatePath(serverFile.path) ||
                    selectedUpdatePaths.contains(normalizeServerPath(serverFile.path))
            }.sortedWith(
                compareBy<ServerFile>({ serverFile ->
                    if (isStartupLogoFile(serverFile.path)) 0 else 1
                }).thenBy { it.path }
            )
            var downloaded = 0
            var skipped = 0
            var unchanged = 0
            val skippedFiles = mutableListOf<String>()

            // needsDownload sits outside the inner try, so an exception while checking a local
            // file aborts the whole run, whereas a download exception only marks that file as
            // skipped.
            for (serverFile in activeRemoteFiles) {
                if (needsDownload(serverFile)) {
                    try {
                        downloadFile(serverFile)
                        downloaded++
                    } catch (exception: Exception) {
                        val message = exception.message ?: exception.javaClass.simpleName
                        skipped++
                        skippedFiles.add(serverFile.path)
                        println("SYNC FILE ERROR: ${serverFile.path} : $message")
                        AppLog.error("SyncManager", "File: ${serverFile.path} | $message")
                    }
                } else {
                    unchanged++
                }
            }

            // Runs even when some downloads failed, and receives the full manifest list rather
            // than the active one. Unselected update paths therefore still count as present on the
            // server.
            val deleted = deleteObsoleteFiles(remoteFiles)

            SyncResult(
                success = skipped == 0,
                downloaded = downloaded,
                deleted = deleted,
                unchanged = unchanged,
                error = if (skipped == 0) {
                    null
                } else {
                    "Skipped $skipped broken file(s): ${skippedFiles.joinToString(", ")}"
                }
            )
        } catch (exception: Exception) {
            // Reached on manifest, check or deletion failures. The result reports zero counts even
            // if some files were already downloaded in this run.
            val message = exception.message ?: exception.javaClass.simpleName

            AppLog.error("SyncManager", message)

            SyncResult(
                success = false,
                downloaded = 0,
                deleted = 0,
                unchanged = 0,
                error = message
            )
        }
    }

    internal fun isStartupLogoFile(path: String): Boolean {
        // Normalizing first lets "\images\logo\a.png" match as well as "images/logo/a.png".
        return normalizeServerPath(path).startsWith(STARTUP_LOGO_DIRECTORY)
    }

    private fun loadManifest(): List<ServerFile> {
        // The manifest sits directly under the server root, whereas single files are fetched
        // through the resource.php API URL built in createFileUrl.
        val connection = URL(serverRoot + MANIFEST_FILE).openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.useCaches = false

            connection.connect()

            val responseCode = connection.responseCode

            // Any non-2xx status rejects the whole manifest, and synchronize then returns a failed
            // result.
            if (responseCode !in 200..299) {
                throw Exception("Manifest HTTP error: $responseCode")
            }

            val text = connection.inputStream
                .bufferedReader(Charsets.UTF_8)
                .use { reader -> reader.readText() }

            val files = JSONObject(text).getJSONArray("files")
            val result = ArrayList<ServerFile>()

            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                // getString and getLong throw when a key is missing, and normalizeServerPath
                // throws on "..". Either case rejects the entire manifest rather than one entry.
                val path = normalizeServerPath(item.getString("path"))
                val modified = item.getLong("modified")
                val size = item.getLong("size")
                // Trimmed and lowercased to match the lowercase hex from calculateSha256; for
                // example " ABCD " becomes "abcd". A blank value becomes null, so needsDownload
                // falls back to timestamps.
                val sha256 = item.optString("sha256", "")
                    .trim()
                    .lowercase()
                    .takeIf { it.isNotEmpty() }

                // Paths that normalize to empty, such as "/" or ".", are dropped silently.
                if (path.isNotEmpty()) {
                    result.add(ServerFile(path, modified, size, sha256))
                }
            }

            return result
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Decides in order: a missing file or a size mismatch always means download. Otherwise the
     * hash is compared when the manifest has one, else the exact timestamps. For example,
     * modified=1000 becomes 1000000 ms, and a local time of 1000500 counts as different.
     */
    private fun needsDownload(serverFile: ServerFile): Boolean {
        val isUpdateFile = UpdateFileManager.isUpdatePath(serverFile.path)
        val exists = if (isUpdateFile) {
            UpdateFileManager.exists(serverFile.path)
        } else {
            ResourceManager.exists(serverFile.path)
        }

        if (!exists) {
            return true
        }

        val localSize = if (isUpdateFile) {
            UpdateFileManager.getSize(serverFile.path)
        } else {
            ResourceManager.getSize(serverFile.path)
        }

        if (localSize != serverFile.size) {
            return true
        }

        val expectedSha256 = serverFile.sha256

        return if (expectedSha256 != null) {
            val actualSha256 = if (isUpdateFile) {
                UpdateFileManager.calculateSha256(serverFile.path)
            } else {
                calculateSha256(ResourceManager.getFile(serverFile.path))
            }

            actualSha256 != expectedSha256
        } else {
            val remoteTime = serverFile.modifiedSeconds * 1000L

            val localTime = if (isUpdateFile) {
                UpdateFileManager.getLastModified(serverFile.path)
            } else {
                ResourceManager.getLastModified(serverFile.path)
            }

            localTime != remoteTime
        }
    }

    /**
     * Resources get a sibling "<name>.part" next to the target returned by createParentDirectory.
     * Update files get their temporary file from UpdateFileManager. A leftover temporary file is
     * removed before writing.
     */
    private fun downloadFile(serverFile: ServerFile) {
        val isUpdateFile = UpdateFileManager.isUpdatePath(serverFile.path)
        val targetFile = if (isUpdateFile) {
            null
        } else {
            ResourceManager.createParentDirectory(serverFile.path)
        }

        val temporaryFile = if (isUpdateFile) {
            UpdateFileManager.createTemporaryFile(serverFile.path)
        } else {
            File(targetFile!!.parentFile, targetFile.name + ".part")
        }

        if (temporaryFile.exists()) {
            temporaryFile.delete()
        }

        val connection = createFileUrl(serverFile.path)
            .openConnection() as HttpURLConnection

        try {
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = READ_TIMEOUT
                connection.useCaches = false

                connection.connect()

                val responseCode = connection.responseCode

                if (responseCode !in 200..299) {
                    throw Exception(
                        "File HTTP error $responseCode: ${serverFile.path}"
                    )
                }

                connection.inputStream.buffered().use { input ->
                    temporaryFile.outputStream().buffered().use { output ->
                        input.copyTo(output, 16 * 1024)
                    }
                }

                // Size is checked before the hash, so a truncated body fails without hashing.
                // Either failure deletes the partial file.
                val receivedSize = temporaryFile.length()

                if (receivedSize != serverFile.size) {
                    temporaryFile.delete()

                    throw Exception(
                        "Invalid file size: ${serverFile.path}, expected=${serverFile.size}, received=$receivedSize"
                    )
                }

                serverFile.sha256?.let { expectedSha256 ->
                    val actualSha256 = calculateSha256(temporaryFile)

                    if (actualSha256 != expectedSha256) {
                        temporaryFile.delete()

                        throw Exception(
                            "Invalid SHA-256: ${serverFile.path}, expected=$expectedSha256, received=$actualSha256"
                        )
                    }
                }

                // The server time is applied after replacement so the next needsDownload timestamp
                // comparison sees equal values.
                val remoteTime = serverFile.modifiedSeconds * 1000L

                if (isUpdateFile) {
                    UpdateFileManager.replaceFromTemporaryFile(
                        relativePath = serverFile.path,
                        temporaryFile = temporaryFile,
                        modifiedMilliseconds = remoteTime,
                        expectedSize = serverFile.size,
                        sha256 = serverFile.sha256
                    )
                } else {
                    replaceFile(temporaryFile, targetFile!!)

                    ResourceManager.setLastModified(
                        serverFile.path,
                        remoteTime
                    )
                }
            } catch (exception: Exception) {
                // Every failure, including the size and hash checks above, removes the temporary
                // file and is rewrapped. An example message is "Download failed: a.png : Invalid
                // file size: ...".
                temporaryFile.delete()

                val message = exception.message ?: exception.javaClass.simpleName

                throw Exception(
                    "Download failed: ${serverFile.path} : $message",
                    exception
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the file in 16 KiB chunks, so large files are never held in memory.
     */
    private fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")

        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(16 * 1024)
            var read = input.read(buffer)

            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }

        // Masking with 0xFF keeps negative bytes as two hex digits; for example -1 becomes "ff".
        // The result is always 64 lowercase characters.
        return digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xFF)
        }
    }

    private fun replaceFile(temporaryFile: File, targetFile: File) {
        // The existing target is deleted first because File.renameTo does not reliably overwrite.
        // If that delete fails, the temporary file is kept and the exception reaches
        // downloadFile's catch, which deletes it.
        if (targetFile.exists() && !targetFile.delete()) {
            throw Exception("Cannot replace file: ${targetFile.name}")
        }

        // When rename fails, for instance across file systems, the data is copied instead and the
        // temporary file is then removed.
        if (!temporaryFile.renameTo(targetFile)) {
            temporaryFile.copyTo(targetFile, overwrite = true)
            temporaryFile.delete()
        }
    }

    private fun deleteObsoleteFiles(serverFiles: List<ServerFile>): Int {
        var deleted = 0
        val root = ResourceManager.getRootDirectory()

        // With no resource root, update-file cleanup is skipped as well and 0 is returned.
        if (!root.exists()) {
            return 0
        }

        val normalizedServerFiles = serverFiles.map { normalizeServerPath(it.path) }
        val serverPaths = normalizedServerFiles
            .filterNot { UpdateFileManager.isUpdatePath(it) }
            .toSet()
        val serverUpdatePaths = normalizedServerFiles
            .filter { UpdateFileManager.isUpdatePath(it) }
            .toSet()

        // Update files are cleaned up by UpdateFileManager against their own path set. Only
        // regular paths are checked against the walk below.
        deleted += UpdateFileManager.deleteObsoleteFiles(serverUpdatePaths)

        // Collected into a list first so that deleting files does not interfere with the ongoing
        // walk.
        val files = root.walkTopDown()
            .filter { it.isFile }
            .toList()

        for (file in files) {
            val relativePath = file.relativeTo(root)
                .invariantSeparatorsPath

            // For "logs/app.txt" this gives "logs", so the file is kept; a root-level file named
            // "logs" is also kept.
            val topDirectory = relativePath.substringBefore("/")

            if (topDirectory in LOCAL_ONLY_DIRECTORIES) {
                continue
            }

            // Leftover ".part" files are removed even if the manifest happened to list that path.
            // deleted only grows when File.delete succeeds.
            val shouldDelete =
                relativePath.endsWith(".part") ||
                        relativePath !in serverPaths

            if (shouldDelete && file.delete()) {
                deleted++
            }
        }

        // A bottom-up walk visits children before parents, so a directory emptied by removing its
        // subdirectories is deleted in the same pass. These deletions are not counted.
        val directories = root.walkBottomUp()
            .filter {
                if (!it.isDirectory || it == root) {
                    return@filter false
                }

                val relativePath = it.relativeTo(root).invariantSeparatorsPath
                val topDirectory = relativePath.substringBefore("/")

                topDirectory !in LOCAL_ONLY_DIRECTORIES
            }

        for (directory in directories) {
            if (directory.list()?.isEmpty() == true) {
                directory.delete()
            }
        }

        return deleted
    }

    private fun createFileUrl(relativePath: String): URL {
        // The whole path becomes one query value, and URLEncoder encodes "/" as %2F and spaces as
        // "+". For example "images/a b.png" becomes "images%2Fa+b.png".
        val encodedPath = URLEncoder.encode(
            normalizeServerPath(relativePath),
            Charsets.UTF_8.name()
        )

        return URL(
            ServerResourceManager.apiUrl("resource.php") + "?path=" + encodedPath
        )
    }

    // Rejects parent-directory segments and drops empty and "." segments
    private fun normalizeServerPath(source: String): String {
        // For " \images\./logo//a.png" this yields "images/./logo//a.png". The filter below then
        // produces "images/logo/a.png".
        val path = source
            .trim()
            .replace('\\', '/')
            .trimStart('/')

        if (path.isEmpty()) {
            return ""
        }

        val parts = path.split('/')

        for (part in parts) {
            // The check runs on the raw segments before filtering, so "a/../b" throws instead of
            // collapsing to "a/b".
            if (part == "..") {
                throw Exception("Invalid server path: $source")
            }
        }

        return parts
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")
    }
}
