/*
 * Keeps the owner email and a Bluetooth device selection in a small INI file in the app's files
 * directory, with a parsed copy in memory guarded by one lock. initialize must run first: it loads
 * the file once. Until then, getters return null, and setters return false because updateValues
 * finds no file. Each setter copies the current map, applies its changes, and rewrites the whole
 * file through AtomicFile. The copy replaces the live map only after the write finishes, so a
 * failed write leaves both memory and disk unchanged.
 */
package com.example.autonica.state

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.OutputStreamWriter

object AutonicaStateStore {
    private const val FILE_NAME = "autonica.ini"
    private const val OWNER_SECTION = "owner"
    private const val OWNER_EMAIL_KEY = "email"
    private const val BLUETOOTH_SECTION = "bluetooth"
    private const val BLUETOOTH_DEVICE_KEY = "device_key"
    private const val BLUETOOTH_SELECTED_MAC_KEY = "selected_mac"

    private val lock = Any()
    /**
     * Stays null until initialize runs; updateValues treats null as "not ready" and returns false.
     */
    private var stateFile: AtomicFile? = null
    /**
     * Maps each section name to its key/value pairs; LinkedHashMap keeps the file's section and
     * key order when it is rewritten.
     */
    private var values = LinkedHashMap<String, LinkedHashMap<String, String>>()

    fun initialize(context: Context) {
        synchronized(lock) {
            // Any later call returns here, so a second context never reloads or replaces the
            // values already loaded.
            if (stateFile != null) return
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            stateFile = AtomicFile(file)
            values = readValues(stateFile!!)
        }
    }

    fun getOwnerEmail(): String? = synchronized(lock) {
        getValue(OWNER_SECTION, OWNER_EMAIL_KEY)
    }

    fun setOwnerEmail(email: String): Boolean = synchronized(lock) {
        updateValues(
            mapOf(
                OWNER_SECTION to mapOf(OWNER_EMAIL_KEY to email.trim())
            )
        )
    }

    fun getBluetoothSelection(): BluetoothSelection? = synchronized(lock) {
        // Both keys must be present and non-blank, so a section holding only one of them yields
        // null.
        val deviceKey = getValue(BLUETOOTH_SECTION, BLUETOOTH_DEVICE_KEY) ?: return@synchronized null
        val mac = getValue(BLUETOOTH_SECTION, BLUETOOTH_SELECTED_MAC_KEY) ?: return@synchronized null
        BluetoothSelection(deviceKey, mac)
    }

    fun setBluetoothSelection(deviceKey: String, selectedMac: String): Boolean = synchronized(lock) {
        val cleanDeviceKey = deviceKey.trim()
        // For example, " aa:bb " is stored as "AA:BB".
        val cleanSelectedMac = selectedMac.trim().uppercase()
        if (cleanDeviceKey.isEmpty() || cleanSelectedMac.isEmpty()) {
            return@synchronized false
        }

        updateValues(
            mapOf(
                BLUETOOTH_SECTION to mapOf(
                    BLUETOOTH_DEVICE_KEY to cleanDeviceKey,
                    BLUETOOTH_SELECTED_MAC_KEY to cleanSelectedMac
                )
            )
        )
    }

    /**
     * Blank stored values count as absent.
     */
    private fun getValue(section: String, key: String): String? {
        return values[section]
            ?.get(key)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun updateValues(updates: Map<String, Map<String, String>>): Boolean {
        val file = stateFile ?: return false
        // Edits go to a copy so that values stays untouched if the write fails.
        val nextValues = copyValues(values)
        updates.forEach { (section, sectionValues) ->
            val target = nextValues.getOrPut(section) { LinkedHashMap() }
            sectionValues.forEach { (key, value) -> target[key] = value }
        }

        val stream = try {
            file.startWrite()
        } catch (_: Exception) {
            return false
        }
        return try {
            OutputStreamWriter(stream, Charsets.UTF_8).apply {
                // Sections are separated by a blank line, with none before the first section.
                nextValues.entries.forEachIndexed { index, (section, sectionValues) ->
                    if (index > 0) append('\n')
                    append("[$section]").append('\n')
                    sectionValues.forEach { (key, value) ->
                        append("$key=$value").append('\n')
                    }
                }
                flush()
            }
            file.finishWrite(stream)
            values = nextValues
            true
        } catch (_: Exception) {
            // failWrite discards the partial output, so the previous file stays in place.
            file.failWrite(stream)
            false
        }
    }

    // Parses a minimal INI format: [section] headers, key=value pairs, ';' and '#' comment lines.
    private fun readValues(file: AtomicFile): LinkedHashMap<String, LinkedHashMap<String, String>> {
        val parsed = LinkedHashMap<String, LinkedHashMap<String, String>>()
        val lines = try {
            // A missing or unreadable file yields an empty map, so the first run starts with no
            // values.
            file.openRead().bufferedReader(Charsets.UTF_8).use { it.readLines() }
        } catch (_: Exception) {
            return parsed
        }

        var currentSection: String? = null
        lines.forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) return@forEach

            if (line.startsWith("[") && line.endsWith("]")) {
                // Empty brackets set currentSection to null, so the pairs that follow are dropped
                // until a named section appears.
                currentSection = line.substring(1, line.length - 1).trim().takeIf { it.isNotEmpty() }
                currentSection?.let { parsed.getOrPut(it) { LinkedHashMap() } }
                return@forEach
            }

            // The line is split at the first '=', so values may contain '='; for example,
            // "mac=a=b" gives key "mac" and value "a=b". A separator at index 0 means the line has
            // no key.
            val separator = rawLine.indexOf('=')
            val section = currentSection
            if (separator <= 0 || section == null) return@forEach
            val key = rawLine.substring(0, separator).trim()
            if (key.isEmpty()) return@forEach
            parsed.getOrPut(section) { LinkedHashMap() }[key] = rawLine.substring(separator + 1).trim()
        }

        return parsed
    }

    /**
     * Each section map is copied too, so edits to the copy never reach the live inner maps.
     */
    private fun copyValues(source: LinkedHashMap<String, LinkedHashMap<String, String>>): LinkedHashMap<String, LinkedHashMap<String, String>> {
        val copy = LinkedHashMap<String, LinkedHashMap<String, String>>()
        source.forEach { (section, sectionValues) ->
            copy[section] = LinkedHashMap(sectionValues)
        }
        return copy
    }

    data class BluetoothSelection(
        val deviceKey: String,
        val selectedMac: String
    )
}
