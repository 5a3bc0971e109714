/*
 * Parses a flash configuration block out of an already-parsed XML element tree into typed settings
 * and publishes the result through a StateFlow. loadFromElements locates the first element of type
 * flash, reads its own attributes plus its commands and states children, and builds Settings only
 * when every field is present and valid. The load is all-or-nothing: any missing, blank or
 * malformed value, or a command name that CommandManager does not contain, publishes null instead.
 * clear and a failed load both leave observers seeing null.
 */
package com.example.autonica.protocol

import android.util.Log
import com.example.autonica.commands.CommandManager
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FlashSettingsManager {

    private const val TAG = "AUTONICA_FLASH_SETTINGS"

    /**
     * Integer codes read from the states child; intAttr accepts any integer here, including zero
     * and negatives.
     */
    data class States(
        val pageOk: Int,
        val pageRestored: Int,
        val pageEmpty: Int,
        val pageError: Int,
        val ramWriteOk: Int,
        val ramWriteFull: Int,
        val writeError: Int,
        val msgReadOk: Int,
        val msgReadNotFound: Int,
        val writeOk: Int,
        val writeUnlockError: Int,
        val writeEraseError: Int,
        val writeProgramError: Int,
        val writeLockError: Int,
        val msgDeleteOk: Int,
        val msgDeleteNotFound: Int
    )

    /**
     * Command names read from the commands child; each must be non-blank and known to
     * CommandManager for the load to succeed.
     */
    data class Commands(
        val state: String,
        val ownerWrite: String,
        val ownerRead: String,
        val ownerDelete: String,
        val dealerWrite: String,
        val dealerRead: String,
        val androidIdWrite: String,
        val androidIdRead: String,
        val androidIdDelete: String
    )

    data class Settings(
        val attempts: Int,
        val timeoutMs: Long,
        val errorWarning: String,
        val timeoutWarning: String,
        val commands: Commands,
        val states: States
    )

    /**
     * Null both before any load and after a failed one, so collectors cannot tell those two cases
     * apart.
     */
    private val _settings = MutableStateFlow<Settings?>(null)
    val settings: StateFlow<Settings?> = _settings.asStateFlow()

    fun clear() {
        _settings.value = null
    }

    /**
     * Returns true only when a complete Settings was built and published.
     */
    fun loadFromElements(elements: List<XmlElement>): Boolean {
        val flash = find(elements, "flash")
        // Only the first commands child and the first states child are used; later duplicates are
        // ignored.
        val commands = flash?.children?.firstOrNull { it.type == "commands" }
        val states = flash?.children?.firstOrNull { it.type == "states" }

        // Zero or negative values, such as "0" or "-3", become null and fail the whole load.
        val attempts = flash?.positiveInt("attempts")
        val timeoutMs = flash?.positiveLong("timeout")
        val errorWarning = flash?.nonBlank("errorWarning")
        val timeoutWarning = flash?.nonBlank("timeoutWarning")

        val parsedCommands = commands?.let {
            val values = listOf("state", "ownerWrite", "ownerRead", "ownerDelete", "dealerWrite", "dealerRead", "androidIdWrite", "androidIdRead", "androidIdDelete")
                .associateWith { key -> it.nonBlank(key) }
            // The non-null assertions cannot throw here because this branch runs only after every
            // mapped value was checked for null.
            if (values.values.any { value -> value == null }) null else Commands(
                values.getValue("state")!!, values.getValue("ownerWrite")!!, values.getValue("ownerRead")!!,
                values.getValue("ownerDelete")!!, values.getValue("dealerWrite")!!, values.getValue("dealerRead")!!,
                values.getValue("androidIdWrite")!!, values.getValue("androidIdRead")!!, values.getValue("androidIdDelete")!!,
            )
        }

        val parsedStates = states?.let {
            val values = listOf(
                "pageOk", "pageRestored", "pageEmpty", "pageError", "ramWriteOk", "ramWriteFull", "writeError",
                "msgReadOk", "msgReadNotFound", "writeOk", "writeUnlockError", "writeEraseError", "writeProgramError",
                "writeLockError", "msgDeleteOk", "msgDeleteNotFound"
            ).associateWith { key -> it.intAttr(key) }
            if (values.values.any { value -> value == null }) null else States(
                values.getValue("pageOk")!!, values.getValue("pageRestored")!!, values.getValue("pageEmpty")!!,
                values.getValue("pageError")!!, values.getValue("ramWriteOk")!!, values.getValue("ramWriteFull")!!,
                values.getValue("writeError")!!, values.getValue("msgReadOk")!!, values.getValue("msgReadNotFound")!!,
                values.getValue("writeOk")!!, values.getValue("writeUnlockError")!!, values.getValue("writeEraseError")!!,
                values.getValue("writeProgramError")!!, values.getValue("writeLockError")!!,
                values.getValue("msgDeleteOk")!!, values.getValue("msgDeleteNotFound")!!
            )
        }

        // Every configured command name must be known to CommandManager.
        val parsed = if (attempts != null && timeoutMs != null && errorWarning != null && timeoutWarning != null && parsedCommands?.let { values ->
                listOf(values.state, values.ownerWrite, values.ownerRead, values.ownerDelete, values.dealerWrite, values.dealerRead, values.androidIdWrite, values.androidIdRead, values.androidIdDelete)
                    .all { CommandManager.contains(it) }
            } == true && parsedStates != null) Settings(attempts, timeoutMs, errorWarning, timeoutWarning, parsedCommands, parsedStates) else null

        // Published before the validity check, so a failed load overwrites any settings that an
        // earlier load published.
        _settings.value = parsed
        if (parsed == null) {
            Log.e(TAG, "Invalid or incomplete page/flash.xml")
            return false
        }
        Log.i(TAG, "Flash settings loaded: attempts=${parsed.attempts} timeout=${parsed.timeoutMs}ms")
        return true
    }

    /**
     * Depth-first pre-order search: an element is checked before its children, so the first match
     * in document order wins, even if it is nested inside an earlier sibling.
     */
    private fun find(elements: List<XmlElement>, type: String): XmlElement? {
        for (element in elements) {
            if (element.type == type) return element
            find(element.children, type)?.let { return it }
        }
        return null
    }

    /**
     * Returns the trimmed value, so "  cmd " yields "cmd" and a whitespace-only attribute counts
     * as missing.
     */
    private fun XmlElement.nonBlank(name: String): String? = attributes[name]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Surrounding whitespace is trimmed before parsing, so " 5 " gives 5, while "5.0" or an
     * out-of-range number gives null.
     */
    private fun XmlElement.intAttr(name: String): Int? = attributes[name]?.trim()?.toIntOrNull()

    private fun XmlElement.positiveInt(name: String): Int? = intAttr(name)?.takeIf { it > 0 }

    /**
     * Parsed as Long so the timeout can exceed the Int range; "1500" becomes 1500, while "0" or
     * "-1" becomes null.
     */
    private fun XmlElement.positiveLong(name: String): Long? = attributes[name]?.trim()?.toLongOrNull()?.takeIf { it > 0L }
}
