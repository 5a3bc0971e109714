/*
 * Manages update files kept in an "update" folder under the app's external files directory,
 * addressed by server-style paths such as "update/fw/a.bin". Those paths are normalized and
 * checked, then mapped to files; each file's server timestamp, size and optional SHA-256 are kept
 * in shared preferences. A download is written to a temp file in the internal cache, and
 * replaceFromTemporaryFile verifies it, swaps it in by an atomic move, records metadata and bumps
 * the revision flow. Firmware names are ranked by dotted version per device type and trimmed
 * during sync, and APKs can be version-checked or exposed for install. initialize must run before
 * the storage operations.
 */
package com.example.autonica.update

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единый контракт работы с update-ресурсами.
 *
 * Файлы, которыми управляет сервер, физически хранятся
 * в private external storage приложения (Android/data/<package>/files/update).
 */
object UpdateFileManager {
    /**
     * Prefix with a trailing slash that server-relative paths carry; it is stripped to get the
     * path below the local root.
     */
    private const val UPDATE_SERVER_DIRECTORY = "update/"
    /**
     * Folder name created under getExternalFilesDir(null); the server prefix maps onto it.
     */
    private const val UPDATE_LOCAL_DIRECTORY = "update"
    /**
     * Shared-preferences file that holds the per-path modified, size and sha256 entries written by
     * saveMetadata.
     */
    private const val METADATA_PREFERENCES = "autonica_update_files"
    /**
     * Folder under the internal cacheDir used for downloads in progress and for APK copies.
     */
    private const val TEMP_DIRECTORY = "autonica_update_temp"

    /**
     * Set by initialize; holding the application context rather than the caller's avoids keeping
     * an activity alive in this singleton.
     */
    private lateinit var applicationContext: Context
    /**
     * Incremented after every successful replace or delete, so collectors of revision see a new
     * value and can reload file lists.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Must be called before the storage operations; it also creates the temp and update folders up
     * front.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        getTemporaryDirectory().mkdirs()
        ensureUpdateDirectory()
    }

    private fun ensureUpdateDirectory() {
        checkInitialized()
        // The root is null when external storage is unavailable, and creation is then skipped
        // silently.
        getUpdateRootDirectory()?.mkdirs()
    }

    private fun checkInitialized() {
        // Throws IllegalStateException with this message when initialize has not run.
        check(::applicationContext.isInitialized) {
            "UpdateFileManager is not initialized"
        }
    }

    fun isUpdatePath(relativePath: String): Boolean {
        val normalized = normalizeServerPath(relativePath)
        return normalized.startsWith(UPDATE_SERVER_DIRECTORY) && normalized.length > UPDATE_SERVER_DIRECTORY.length
    }

    /**
     * A path outside update/ makes getUpdateRelativePath throw instead of returning false.
     */
    fun exists(relativePath: String): Boolean = findUri(relativePath) != null

    fun getUri(relativePath: String): Uri? = findUri(relativePath)

    /**
     * Returns 0 both for a missing file and for unavailable storage, so 0 does not distinguish an
     * empty file.
     */
    fun getSize(relativePath: String): Long {
        checkInitialized()
        return getUpdateFile(relativePath)
            ?.takeIf(File::isFile)
            ?.length()
            ?: 0L
    }

    /**
     * Prefers the server timestamp saved by saveMetadata over the file system time, because the
     * value that was applied to the file may not survive on every storage.
     */
    fun getLastModified(relativePath: String): Long {
        checkInitialized()
        val file = getUpdateFile(relativePath)?.takeIf(File::isFile) ?: return 0L
        val key = metadataKey(relativePath, "modified")
        val preferences = applicationContext.getSharedPreferences(
            METADATA_PREFERENCES,
            Context.MODE_PRIVATE,
        )
        return if (preferences.contains(key)) {
            preferences.getLong(key, 0L)
        } else {
            file.lastModified()
        }
    }

    /**
     * Any read failure is reported as null, the same as a missing file, so callers cannot tell the
     * two apart.
     */
    fun calculateSha256(relativePath: String): String? {
        val uri = findUri(relativePath) ?: return null
        return try {
            openInputStream(uri)?.use(::calculateSha256)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the whole file into memory, so it suits small files only.
     */
    fun readBytes(relativePath: String): ByteArray? {
        val uri = findUri(relativePath) ?: return null
        return try {
            openInputStream(uri)?.use(InputStream::readBytes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Проверяет, новее ли загруженный APK текущей версии приложения.
     */
    fun isApkUpdateAvailable(relativePath: String? = null): Boolean {
        // A blank or null argument falls back to the app path from UpdateFileSettingsManager; with
        // neither available the answer is false.
        checkInitialized()
        val path = relativePath
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: UpdateFileSettingsManager.getAppServerPath()
            ?: return false
        val uri = findUri(path) ?: return false
        // The APK is copied to a real file in the cache because getPackageArchiveInfo needs a file
        // system path.
        val tempFile = File(
            getTemporaryDirectory(),
            "check_${path.substringAfterLast("/")}",
        )
        return try {
            // The early return false still runs the finally block, so the temp copy is removed on
            // every exit.
            openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return false
            val packageManager = applicationContext.packageManager
            val archiveInfo = packageManager.getPackageArchiveInfo(
                tempFile.absolutePath,
                0,
            ) ?: return false
            val installedInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
            // longVersionCode exists from API 28; older releases only expose the int versionCode,
            // which is widened for the comparison.
            val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archiveInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archiveInfo.versionCode.toLong()
            }
            val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installedInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                installedInfo.versionCode.toLong()
            }
            // Only a strictly higher version code counts; an equal build returns false.
            archiveVersion > installedVersion
        } catch (_: Exception) {
            false
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Копирует загруженный APK во временный файл внутреннего кэша и возвращает
     * content URI для установки, если пакет APK совпадает с пакетом приложения.
     */
    fun prepareApkInstallUri(relativePath: String): Uri? {
        // The cache copy is kept on success because the returned URI points at it; it is deleted
        // on package mismatch or exception.
        checkInitialized()
        val sourceUri = findUri(relativePath) ?: return null
        val tempFile = File(
            getTemporaryDirectory(),
            "install_${getFileName(relativePath)}",
        )
        return try {
            openInputStream(sourceUri)?.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            val archiveInfo = applicationContext.packageManager.getPackageArchiveInfo(
                tempFile.absolutePath,
                0,
            ) ?: return null
            // Rejects an APK from another package, so an install prompt is only produced for an
            // update of this app.
            if (archiveInfo.packageName != applicationContext.packageName) {
                tempFile.delete()
                return null
            }
            // The authority must match the FileProvider declared for the app, and the temp folder
            // must be covered by its path configuration, or getUriForFile throws and null is
            // returned.
            FileProvider.getUriForFile(
                applicationContext,
                "${applicationContext.packageName}.fileprovider",
                tempFile,
            )
        } catch (_: Exception) {
            tempFile.delete()
            null
        }
    }

    fun createTemporaryFile(relativePath: String): File {
        checkInitialized()
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "fw v1.bin" becomes "fw_v1.bin.part".
        val safeName = getFileName(relativePath).replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(getTemporaryDirectory(), "$safeName.part")
    }

    /**
     * Order matters: the size is checked, the file is swapped in with size and hash checks, then
     * metadata is saved, the temp is deleted and revision bumped. If any step throws, metadata and
     * revision are untouched and the temp file stays.
     */
    fun replaceFromTemporaryFile(
        relativePath: String,
        temporaryFile: File,
        modifiedMilliseconds: Long,
        expectedSize: Long,
        sha256: String?,
    ) {
        checkInitialized()

        if (!temporaryFile.isFile) {
            throw Exception("Temporary update file not found: ${temporaryFile.absolutePath}")
        }
        if (temporaryFile.length() != expectedSize) {
            throw Exception("Invalid temporary update size: ${temporaryFile.name}")
        }
        replaceUpdateFile(relativePath, temporaryFile, modifiedMilliseconds, expectedSize, sha256)
        saveMetadata(relativePath, modifiedMilliseconds, expectedSize, sha256)
        temporaryFile.delete()
        _revision.value += 1
    }

    fun delete(relativePath: String): Boolean {
        checkInitialized()
        val file = getUpdateFile(relativePath) ?: return false
        // A file that is already absent counts as deleted, so stale metadata is still cleared and
        // revision still bumped.
        val deleted = !file.exists() || file.delete()
        if (deleted) {
            clearMetadata(relativePath)
            _revision.value += 1
        }
        return deleted
    }

    /**
     * Возвращает только файлы, имена которых соответствуют контракту прошивки,
     * отсортированные по типу устройства и по убыванию версии.
     */
    fun listFirmwareVersions(): List<FirmwareVersionFile> {
        // Sorts by device type ignoring case, then newest version first; e.g. (B,1.2), (a,2.0),
        // (a,10.0) becomes a 10.0, a 2.0, B 1.2.
        checkInitialized()
        return listManagedUpdatePaths()
            .mapNotNull(::parseFirmwareVersion)
            .map { version ->
                FirmwareVersionFile(
                    version.deviceType,
                    version.version,
                    version.relativePath,
                    getLastModified(version.relativePath),
                    getSize(version.relativePath),
                )
            }
            .sortedWith { left, right ->
                val deviceTypeComparison = left.deviceType.compareTo(right.deviceType, ignoreCase = true)
                if (deviceTypeComparison != 0) {
                    deviceTypeComparison
                } else {
                    compareVersionsDescending(left.version, right.version)
                }
            }
    }

    /**
     * Возвращает пути файлов, которые должны быть синхронизированы.
     *
     * Не-прошивочные файлы сохраняются всегда. Для каждого типа устройства
     * возвращаются пути только maxFirmwareVersions старших версий.
     */
    fun selectServerUpdatePaths(
        serverUpdatePaths: Collection<String>,
        maxFirmwareVersions: Int = 3,
    ): Set<String> {
        // Needs no initialization; any path that is not a parsed firmware name, including paths
        // outside update/, is kept unconditionally.
        val normalizedPaths = serverUpdatePaths
            .map(::normalizeServerPath)
        val result = normalizedPaths
            .filter { parseFirmwareVersion(it) == null }
            .toMutableSet()

        normalizedPaths
            .mapNotNull(::parseFirmwareVersion)
            .groupBy { firmware -> firmware.deviceType.lowercase(Locale.ROOT) }
            .forEach { (_, versions) ->
                versions
                    .sortedWith(
                        Comparator<ParsedFirmwareVersion> { left, right ->
                            compareVersionsDescending(left.version, right.version)
                        },
                    )
                    .take(maxFirmwareVersions.coerceAtLeast(1))
                    .forEach { result += it.relativePath }
            }

        return result
    }

    /**
     * Удаляет локальные файлы, которые сервер больше не выдает.
     */
    fun deleteObsoleteFiles(serverUpdatePaths: Set<String>): Int {
        checkInitialized()
        // Server paths go through the same firmware trimming as selection, so a local firmware
        // file beyond the newest three is deleted even if the server still lists it.
        val serverPaths = serverUpdatePaths
            .map(::normalizeServerPath)
            .filter(::isUpdatePath)
            .let { paths -> selectServerUpdatePaths(paths, maxFirmwareVersions = 3) }

        // Counts only files actually removed; delete returns false when removal fails.
        return listManagedUpdatePaths().count { path ->
            path !in serverPaths && delete(path)
        }
    }

    private fun parseFirmwareVersion(relativePath: String): ParsedFirmwareVersion? {
        val normalizedPath = normalizeServerPath(relativePath)
        if (!isUpdatePath(normalizedPath)) return null

        val fileName = normalizedPath.substringAfterLast("/")
        val firmware = UpdateFileSettingsManager.parseFirmwareFileName(fileName)
            ?: return null

        // The parsed device type and version are both required; an empty component makes the name
        // count as a non-firmware file.
        if (firmware.first.isEmpty() || firmware.second.isEmpty()) return null

        return ParsedFirmwareVersion(
            deviceType = firmware.first,
            version = firmware.second,
            relativePath = normalizedPath,
        )
    }

    /**
     * Swapping the arguments turns ascending order into newest first.
     */
    private fun compareVersionsDescending(left: String, right: String): Int =
        compareVersionNumbers(right, left)

    private fun compareVersionNumbers(left: String, right: String): Int {
        // Non-numeric segments count as 0 and missing segments are padded with 0, so "1.0" equals
        // "1" and "1.2" ranks below "1.10" because 2 is less than 10.
        val leftParts = left.split(".").map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split(".").map { it.toIntOrNull() ?: 0 }
        val maxSize = maxOf(leftParts.size, rightParts.size)
        repeat(maxSize) { index ->
            val leftPart = leftParts.getOrElse(index) { 0 }
            val rightPart = rightParts.getOrElse(index) { 0 }
            if (leftPart != rightPart) return leftPart.compareTo(rightPart)
        }
        return 0
    }

    private fun findUri(relativePath: String): Uri? {
        checkInitialized()
        val file = getUpdateFile(relativePath)
        // Always yields a file URI, so openInputStream takes its direct file branch for every URI
        // produced here.
        return if (file?.isFile == true) Uri.fromFile(file) else null
    }

    private data class ParsedFirmwareVersion(
        val deviceType: String,
        val version: String,
        val relativePath: String,
    )

    private fun replaceUpdateFile(
        relativePath: String,
        temporaryFile: File,
        modifiedMilliseconds: Long,
        expectedSize: Long,
        sha256: String?,
    ) {
        val targetFile = requireUpdateFile(relativePath)
        val directory = targetFile.parentFile
            ?: throw Exception("Cannot resolve update directory: $relativePath")

        if (!directory.isDirectory && !directory.mkdirs()) {
            throw Exception("Cannot create update directory: ${directory.absolutePath}")
        }

        /**
         * Staging beside the target keeps the final move on the same file system, so the rename
         * can be atomic and readers never see a partial file.
         */
        val stagedFile = File(directory, "${targetFile.name}.new")
        /**
         * A leftover from an interrupted run is removed first; failing to remove it aborts the
         * replace.
         */
        if (stagedFile.exists() && !stagedFile.delete()) {
            throw Exception("Cannot remove stale update staging file: ${stagedFile.absolutePath}")
        }

        try {
            temporaryFile.inputStream().buffered(bufferSize = 8192).use { input ->
                stagedFile.outputStream().use { output ->
                    val bufferedOutput = output.buffered()
                    input.copyTo(bufferedOutput, bufferSize = 16 * 1024)
                    // The buffered wrapper must be flushed into output before sync, otherwise its
                    // pending bytes would miss the fsync.
                    bufferedOutput.flush()
                    // Forces the data to disk before the rename, so a crash cannot leave the
                    // target pointing at unwritten content.
                    output.fd.sync()
                }
            }

            // The size is checked again on the staged copy, and the hash is computed from that
            // copy, so what is moved in is what was verified.
            if (stagedFile.length() != expectedSize) {
                throw Exception("Invalid staged update size: ${stagedFile.name}")
            }
            if (sha256 != null) {
                val actualHash = stagedFile.inputStream().buffered(bufferSize = 8192).use(::calculateSha256)
                // Compared ignoring case because calculateSha256 emits lowercase hex while the
                // expected value may be uppercase.
                if (!actualHash.equals(sha256, ignoreCase = true)) {
                    throw Exception("Invalid staged update SHA-256: ${stagedFile.name}")
                }
            }
            stagedFile.setLastModified(modifiedMilliseconds)
            Files.move(
                stagedFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the staged file no longer exists; it only remains here when
            // a check or the move failed.
            if (stagedFile.exists()) {
                stagedFile.delete()
            }
        }
    }

    private fun openInputStream(uri: Uri): InputStream? {
        return if (uri.scheme == "file") {
            val path = uri.path ?: return null
            File(path).inputStream()
        } else {
            applicationContext.contentResolver.openInputStream(uri)
        }
    }

    private fun listManagedUpdatePaths(): Set<String> {
        val root = getUpdateRootDirectory() ?: return emptySet()
        if (!root.isDirectory) return emptySet()

        return root.walkTopDown()
            .filter { file -> file.isFile && !file.name.endsWith(".new") }
            .map { file ->
                val      relative = file.relativeTo(root).invariantSeparatorsPath
                // Rebuilds the server-style path, e.g. root/fw/a.bin becomes "update/fw/a.bin",
                // matching what callers pass in.
                normalizeServerPath(UPDATE_SERVER_DIRECTORY + relative)
            }
            .toSet()
    }

    private fun getUpdateRootDirectory(): File? {
        // Null when shared external storage is not available; callers then see missing files or,
        // in requireUpdateFile, an exception.
        val externalFilesDirectory = applicationContext.getExternalFilesDir(null) ?: return null
        return File(externalFilesDirectory, UPDATE_LOCAL_DIRECTORY)
    }

    private fun getUpdateFile(relativePath: String): File? {
        val localRelativePath = getUpdateRelativePath(relativePath)
        val rootDirectory = getUpdateRootDirectory() ?: return null
        val file = File(rootDirectory, localRelativePath)
        val rootPath = rootDirectory.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()

        // Canonical paths resolve symlinks and dot segments, so a file that resolves outside the
        // root throws IllegalArgumentException instead of being returned.
        require(filePath.startsWith(rootPath)) {
            "Update path escapes storage directory: $relativePath"
        }
        return file
    }

    private fun requireUpdateFile(relativePath: String): File =
        getUpdateFile(relativePath) ?: throw Exception("External update storage is unavailable")

    private fun getUpdateRelativePath(relativePath: String): String {
        val original = relativePath.trim()
        val normalized = normalizeServerPath(relativePath)
        // Absolute paths such as "/x" or "\\x" and drive paths such as "C:\\x" are rejected before
        // normalizing, since normalizing would strip the leading slash and hide them.
        require(
            !original.startsWith("/") &&
                !original.startsWith("\\") &&
                !Regex("^[A-Za-z]:[/\\\\]").containsMatchIn(original) &&
                isUpdatePath(normalized),
        ) {
            "Not an update path: $relativePath"
        }

        val localRelativePath = normalized.removePrefix(UPDATE_SERVER_DIRECTORY)
        // Rejects empty, "." and ".." segments; e.g. "update/fw/" leaves "fw/", whose empty last
        // segment fails.
        localRelativePath.split("/").forEach { segment ->
            require(segment.isNotEmpty() && segment != "." && segment != "..") {
                "Unsafe update path: $relativePath"
            }
        }
        return localRelativePath
    }

    private fun getFileName(relativePath: String): String =
        getUpdateRelativePath(relativePath).substringAfterLast("/")

    private fun getTemporaryDirectory(): File {
        checkInitialized()
        return File(applicationContext.cacheDir, TEMP_DIRECTORY)
    }

    private fun calculateSha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
        // Each byte is masked to 0..255 so a negative byte such as -1 prints as "ff"; the 32-byte
        // digest gives 64 lowercase hex characters.
        return digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xFF)
        }
    }

    private fun saveMetadata(
        relativePath: String,
        modifiedMilliseconds: Long,
        size: Long,
        sha256: String?,
    ) {
        // apply writes in the background, so the values are visible in memory at once but may not
        // yet be on disk.
        applicationContext.getSharedPreferences(METADATA_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putLong(metadataKey(relativePath, "modified"), modifiedMilliseconds)
            .putLong(metadataKey(relativePath, "size"), size)
            .also { editor ->
                if (sha256 != null) {
                    editor.putString(metadataKey(relativePath, "sha256"), sha256)
                }
            }
            .apply()
    }

    private fun clearMetadata(relativePath: String) {
        applicationContext.getSharedPreferences(METADATA_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(metadataKey(relativePath, "modified"))
            .remove(metadataKey(relativePath, "size"))
            .remove(metadataKey(relativePath, "sha256"))
            .apply()
    }

    private fun metadataKey(relativePath: String, field: String): String {
        // Slashes become underscores, e.g. "update/fw/a.bin" with "size" gives
        // "update_fw_a.bin_size".
        return "${normalizeServerPath(relativePath).replace("/", "_")}_$field"
    }

    private fun normalizeServerPath(value: String): String =
        value.replace("\\", "/")
            .trim()
            .trimStart('/')
            .replace(Regex("/+"), "/")
}
