/*
 * Loads UI strings for one language from plain-text key=value files, looking first in a local
 * resource folder and then in the app's assets, and keeps them in Compose snapshot maps so that
 * reads during composition are tracked. A selection, either a language code or "system", is read
 * from or saved to shared preferences and resolved against the languages actually found before
 * load runs. English is loaded on every load as a second layer, so lookups try the current
 * language, then English, then give back the key or source text. Until load has run, get and
 * resolve find nothing in the maps.
 */
package com.example.autonica.language

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.resources.ResourceManager
import java.io.BufferedReader
import java.io.File
import java.util.Locale

object LanguageManager {
    private const val PREFERENCES_NAME = "autonica_language"
    private const val PREFERENCE_SELECTION = "selection"
    private const val SYSTEM_SELECTION = "system"
    private const val FALLBACK_LANGUAGE = "en"

    data class AvailableLanguage(
        val code: String,
        val displayName: String,
    )

    /**
     * Holds the resolved language code that was loaded, not the user's choice; the "ru" default
     * lasts only until the first load.
     */
    var currentLanguage: String = "ru"
        private set

    /**
     * Keeps the choice as given, even "system" or a code with no file, so it can differ from
     * currentLanguage.
     */
    private val currentSelection = mutableStateOf(SYSTEM_SELECTION)
    private val fallbackStrings: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val currentStrings: SnapshotStateMap<String, String> = mutableStateMapOf()

    fun getSelection(): String = currentSelection.value

    fun getSystemSelection(): String = SYSTEM_SELECTION

    fun loadSavedSelection(context: Context) {
        val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing or blank stored value becomes "system".
        val saved = prefs.getString(PREFERENCE_SELECTION, SYSTEM_SELECTION)
            ?.trim()
            ?.lowercase()
            .orEmpty()
            .ifEmpty { SYSTEM_SELECTION }

        // Passing false avoids writing back the value that was just read.
        applySelection(context, saved, saveSelection = false)
    }

    fun select(context: Context, selection: String) {
        applySelection(context, selection, saveSelection = true)
    }

    /**
     * Codes from both sources are merged, and the local file is the one read for a display name;
     * e.g. assets en.txt and ru.txt plus local ru.txt and de.txt give en, ru and de, with ru named
     * from the local file.
     */
    fun getAvailableLanguages(context: Context): List<AvailableLanguage> {
        val localFiles = ResourceManager.getFile("lang")
            .listFiles()
            ?.filter { it.isFile && it.extension.equals("txt", ignoreCase = true) }
            ?.associateBy { it.nameWithoutExtension.lowercase() }
            .orEmpty()

        // A missing local folder makes listFiles return null, which orEmpty turns into an empty
        // map.
        val assetCodes = context.assets.list("lang")
            .orEmpty()
            .filter { it.endsWith(".txt", ignoreCase = true) }
            .map { it.substringBeforeLast(".").lowercase() }

        return (assetCodes + localFiles.keys)
            .distinct()
            .map { code ->
                // A local file takes precedence; assets are only consulted when no local file exists
                val localFile = localFiles[code]
                val displayName = if (localFile != null) {
                    localFile.bufferedReader().use(::readLanguageName)
                } else {
                    try {
                        context.assets.open("lang/$code.txt").bufferedReader().use(::readLanguageName)
                    } catch (_: Exception) {
                        null
                    }
                }
                AvailableLanguage(
                    code = code,
                    displayName = displayName.orEmpty().ifEmpty { code },
                )
            }
            .sortedBy { it.displayName.lowercase() }
    }

    private fun applySelection(
        context: Context,
        selection: String,
        saveSelection: Boolean,
    ) {
        val normalizedSelection = selection.trim().lowercase().ifEmpty { SYSTEM_SELECTION }
        val available = getAvailableLanguages(context).map { it.code }.toSet()
        // E.g. "system" with a device locale of "de" and no de.txt resolves to "en"; an unknown
        // code such as "fr" also resolves to "en".
        val resolvedLanguage = when {
            normalizedSelection == SYSTEM_SELECTION -> {
                val systemLanguage = Locale.getDefault().language.trim().lowercase()
                if (available.contains(systemLanguage)) systemLanguage else FALLBACK_LANGUAGE
            }
            available.contains(normalizedSelection) -> normalizedSelection
            else -> FALLBACK_LANGUAGE
        }

        // Stored even when resolution fell back, so the saved choice is kept as entered.
        currentSelection.value = normalizedSelection
        if (saveSelection) {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFERENCE_SELECTION, normalizedSelection)
                .apply()
        }

        load(context, resolvedLanguage)
    }

    /**
     * The lazy sequence stops at the first line whose key is language_name; lines without '=' or
     * starting with it are skipped.
     */
    private fun readLanguageName(reader: BufferedReader): String? {
        return reader.useLines { lines ->
            lines
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("//") }
                .mapNotNull { line ->
                    val splitIndex = line.indexOf('=')
                    if (splitIndex <= 0) {
                        null
                    } else {
                        val key = line.substring(0, splitIndex).trim()
                        if (key == "language_name") {
                            line.substring(splitIndex + 1).trim()
                        } else {
                            null
                        }
                    }
                }
                .firstOrNull()
        }
    }

    /**
     * Both maps are cleared first, so strings from the previous language never linger; this public
     * entry skips the availability check.
     */
    fun load(context: Context, language: String) {
        val normalizedLanguage = language.trim().lowercase()
        currentLanguage = normalizedLanguage.ifEmpty { FALLBACK_LANGUAGE }
        fallbackStrings.clear()
        currentStrings.clear()
        loadLanguageInto(context, FALLBACK_LANGUAGE, fallbackStrings)
        if (currentLanguage == FALLBACK_LANGUAGE) {
            // English is copied rather than read a second time.
            currentStrings.putAll(fallbackStrings)
        } else {
            loadLanguageInto(context, currentLanguage, currentStrings)
        }
    }

    private fun loadLanguageInto(context: Context, language: String, target: MutableMap<String, String>) {
        val relativePath = "lang/$language.txt"
        // A local file replaces the asset file entirely, so keys missing from it are filled only
        // from English, not from the same language's asset.
        if (tryLoadLocalFile(relativePath, target)) return
        tryLoadAssetFile(context, relativePath, target)
    }

    /**
     * If reading throws partway, the lines already parsed stay in target and the asset file is
     * then parsed on top of them.
     */
    private fun tryLoadLocalFile(relativePath: String, target: MutableMap<String, String>): Boolean {
        return try {
            val file = ResourceManager.getFile(relativePath)
            if (!file.isFile) return false
            readLanguageFile(file, target)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun tryLoadAssetFile(context: Context, relativePath: String, target: MutableMap<String, String>): Boolean {
        return try {
            context.assets.open(relativePath).bufferedReader().use { reader ->
                reader.lineSequence().forEach { parseLine(it, target) }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun readLanguageFile(file: File, target: MutableMap<String, String>) {
        file.bufferedReader().use { reader ->
            reader.lineSequence().forEach { parseLine(it, target) }
        }
    }

    /**
     * Everything after the first '=' is the value: "title = A = B" gives key "title" and value "A
     * = B"; a repeated key overwrites the earlier one.
     */
    private fun parseLine(sourceLine: String, target: MutableMap<String, String>) {
        val line = sourceLine.trim()
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return

        val splitIndex = line.indexOf('=')
        if (splitIndex <= 0) return

        val key = line.substring(0, splitIndex).trim()
        if (key.isEmpty()) return

        target[key] = line.substring(splitIndex + 1).trim()
    }

    /**
     * A key missing from both maps comes back as the trimmed key itself.
     */
    fun get(key: String): String {
        val trimmedKey = key.trim()
        if (trimmedKey.isEmpty()) return ""
        return currentStrings[trimmedKey] ?: fallbackStrings[trimmedKey] ?: trimmedKey
    }

    fun resolve(source: String): String {
        val trimmedSource = source.trim()
        if (!trimmedSource.startsWith("@")) {
            return trimmedSource
        }

        val key = trimmedSource.removePrefix("@").trim()

        if (key.isEmpty()) {
            return ""
        }

        // Unknown keys keep their "@"-prefixed source text
        return (currentStrings[key] ?: fallbackStrings[key] ?: trimmedSource)
            .replace("{device}", BluetoothClassicManager.getCurrentDeviceName().orEmpty())
    }

    /**
     * Reads the files again for the already resolved language without resolving the selection
     * again.
     */
    fun reload(context: Context) {
        load(context, currentLanguage)
    }
}
