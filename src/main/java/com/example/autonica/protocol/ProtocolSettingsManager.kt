/*
 * Turns a parsed XML tree into one immutable protocol configuration and publishes it.
 * loadFromElements finds the first element of type "protocol" and reads each of its attributes
 * into a typed value. It hands a complete Settings to apply, which replaces the StateFlow value,
 * passes the mode and command timeout and retry pairs to ModeManager and
 * CommandTransactionManager, and logs the result. The published snapshot is the shared state: when
 * a numeric timeout or retry attribute is absent, the value already published is kept, so each
 * load depends on what earlier loads left behind.
 */
package com.example.autonica.protocol

import android.util.Log
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single process-wide holder; every caller reads and replaces the same _settings flow.
 */
object ProtocolSettingsManager {
    private const val TAG = "AUTONICA_PROTOCOL_SETTINGS"

    /**
     * Immutable snapshot. The four non-null numbers have built-in defaults (300 ms, 2500 ms, 3 and
     * 3), used at startup and whenever no protocol element exists. Every nullable field stays null
     * until a load supplies a usable value for it.
     */
    data class Settings(
        val commandTimeoutMs: Long = 300L,
        val modeTimeoutMs: Long = 2500L,
        val commandRetries: Int = 3,
        val modeRetries: Int = 3,
        val reconnectDelayMs: Long? = null,
        val discoveryRetryDelayMs: Long? = null,
        val discoveryStartRetryDelayMs: Long? = null,
        val adapterStartupDelayMs: Long? = null,
        val preferredTargetWaitMs: Long? = null,
        val modeRequest: String? = null,
        val modeConfirm: String? = null,
        val modeSet: String? = null,
        val modeStop: String? = null,
        val appVersionCommand: String? = null,
        val uidRequest: String? = null,
        val uidResponse: String? = null,
        val pairInfoRequest: String? = null,
        val pairInfoResponse: String? = null,
        val updateStart: String? = null,
        val updateNextData: String? = null,
        val updateConfirm: String? = null,
        val updateEndData: String? = null,
        val updateAppData: String? = null,
        val uidBlockedMode: String? = null,
        val uidTimeoutMs: Long? = null,
        val uidRetries: Int? = null,
        val uidFailureWarning: String? = null,
        val pairMismatchWarning: String? = null
    )

    /**
     * Starts with defaults so collectors of settings always have a value before any load; apply is
     * the only writer.
     */
    private val _settings = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /**
     * Has no return value; its effect shows only through settings and the two managers. Calling it
     * again runs the whole parse against the snapshot left by the previous call.
     */
    fun loadFromElements(elements: List<XmlElement>) {
        val protocolElement = findProtocolElement(elements)
        /**
         * With no protocol element anywhere in the tree, the state is reset to full defaults.
         * Values from an earlier load are discarded here, unlike the per-attribute fallbacks
         * below, which keep them.
         */
        if (protocolElement == null) {
            apply(Settings())
            Log.w(TAG, "protocol element not found, defaults used")
            return
        }

        /**
         * Fallback for the four required numbers, read once so all four fall back to the same
         * publication.
         */
        val current = _settings.value
        /**
         * Blank, non-numeric or missing text keeps the current value, and parsed values below 1
         * are raised to 1, so commandTimeout="0" or "-20" becomes 1 ms.
         */
        val commandTimeout = protocolElement.attributes["commandTimeout"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceAtLeast(1L)
            ?: current.commandTimeoutMs
        val modeTimeout = protocolElement.attributes["modeTimeout"]
            ?.trim()
            ?.toLongOrNull()
            ?.coerceAtLeast(1L)
            ?: current.modeTimeoutMs
        /**
         * Retries may be zero but not negative: "-2" becomes 0, while "x" keeps
         * current.commandRetries.
         */
        val commandRetries = protocolElement.attributes["commandRetries"]
            ?.trim()
            ?.toIntOrNull()
            ?.coerceAtLeast(0)
            ?: current.commandRetries
        val modeRetries = protocolElement.attributes["modeRetries"]
            ?.trim()
            ?.toIntOrNull()
            ?.coerceAtLeast(0)
            ?: current.modeRetries
        /**
         * Optional delays have no fallback: missing, unparseable, zero or negative text all become
         * null. For example "0" gives null and " 150 " gives 150.
         */
        val reconnectDelay = protocolElement.attributes["reconnectDelay"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val discoveryRetryDelay = protocolElement.attributes["discoveryRetryDelay"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val discoveryStartRetryDelay = protocolElement.attributes["discoveryStartRetryDelay"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val adapterStartupDelay = protocolElement.attributes["adapterStartupDelay"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        val preferredTargetWait = protocolElement.attributes["preferredTargetWait"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        /**
         * String commands are trimmed, and an all-whitespace value counts as absent, so stored
         * text never has surrounding spaces.
         */
        val modeRequest = protocolElement.attributes["modeRequest"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val modeConfirm = protocolElement.attributes["modeConfirm"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val modeSet = protocolElement.attributes["modeSet"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val modeStop = protocolElement.attributes["modeStop"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val appVersionCommand = protocolElement.attributes["appVersionCommand"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val uidRequest = protocolElement.attributes["uidRequest"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val uidResponse = protocolElement.attributes["uidResponse"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val pairInfoRequest = protocolElement.attributes["pairInfoRequest"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val pairInfoResponse = protocolElement.attributes["pairInfoResponse"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val updateStart = protocolElement.attributes["updateStart"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val updateNextData = protocolElement.attributes["updateNextData"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val updateConfirm = protocolElement.attributes["updateConfirm"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val updateEndData = protocolElement.attributes["updateEndData"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val updateAppData = protocolElement.attributes["updateAppData"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val uidBlockedMode = protocolElement.attributes["uidBlockedMode"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val uidTimeout = protocolElement.attributes["uidTimeout"]
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
        /**
         * Unlike commandRetries, zero is rejected here: "0" becomes null rather than 0.
         */
        val uidRetries = protocolElement.attributes["uidRetries"]
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
        val uidFailureWarning = protocolElement.attributes["uidFailureWarning"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val pairMismatchWarning = protocolElement.attributes["pairMismatchWarning"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        /**
         * Every optional field is checked, but a null only triggers an error log listing each
         * value, with "-" marking the missing ones. Execution still continues to apply below, so a
         * partly filled Settings is published.
         */
        if (
            modeRequest == null || modeConfirm == null || modeSet == null || modeStop == null ||
            reconnectDelay == null || discoveryRetryDelay == null || discoveryStartRetryDelay == null ||
            adapterStartupDelay == null || preferredTargetWait == null || appVersionCommand == null ||
            uidRequest == null || uidResponse == null || pairInfoRequest == null || pairInfoResponse == null ||
            updateStart == null || updateNextData == null || updateConfirm == null || updateEndData == null ||
            updateAppData == null || uidBlockedMode == null || uidTimeout == null || uidRetries == null ||
            uidFailureWarning == null || pairMismatchWarning == null
        ) {
            Log.e(
                TAG,
                "Invalid protocol settings: modeRequest=${modeRequest ?: "-"} modeConfirm=${modeConfirm ?: "-"} " +
                    "modeSet=${modeSet ?: "-"} modeStop=${modeStop ?: "-"} " +
                    "reconnectDelay=${reconnectDelay ?: "-"} discoveryRetryDelay=${discoveryRetryDelay ?: "-"} " +
                    "discoveryStartRetryDelay=${discoveryStartRetryDelay ?: "-"} " +
                    "adapterStartupDelay=${adapterStartupDelay ?: "-"} " +
                    "preferredTargetWait=${preferredTargetWait ?: "-"} " +
                    "appVersionCommand=${appVersionCommand ?: "-"} " +
                    "uidRequest=${uidRequest ?: "-"} uidResponse=${uidResponse ?: "-"} " +
                    "pairInfoRequest=${pairInfoRequest ?: "-"} pairInfoResponse=${pairInfoResponse ?: "-"} " +
                    "updateStart=${updateStart ?: "-"} updateNextData=${updateNextData ?: "-"} " +
                    "updateConfirm=${updateConfirm ?: "-"} updateEndData=${updateEndData ?: "-"} " +
                    "updateAppData=${updateAppData ?: "-"} uidBlockedMode=${uidBlockedMode ?: "-"} " +
                    "uidTimeout=${uidTimeout ?: "-"} uidRetries=${uidRetries ?: "-"} " +
                    "uidFailureWarning=${uidFailureWarning ?: "-"} pairMismatchWarning=${pairMismatchWarning ?: "-"}"
            )
        }

        /**
         * Built only from this parse, so an optional field missing from this load becomes null
         * even if an earlier load set it.
         */
        apply(
            Settings(
                commandTimeoutMs = commandTimeout,
                modeTimeoutMs = modeTimeout,
                commandRetries = commandRetries,
                modeRetries = modeRetries,
                reconnectDelayMs = reconnectDelay,
                discoveryRetryDelayMs = discoveryRetryDelay,
                discoveryStartRetryDelayMs = discoveryStartRetryDelay,
                adapterStartupDelayMs = adapterStartupDelay,
                preferredTargetWaitMs = preferredTargetWait,
                modeRequest = modeRequest,
                modeConfirm = modeConfirm,
                modeSet = modeSet,
                modeStop = modeStop,
                appVersionCommand = appVersionCommand,
                uidRequest = uidRequest,
                uidResponse = uidResponse,
                pairInfoRequest = pairInfoRequest,
                pairInfoResponse = pairInfoResponse,
                updateStart = updateStart,
                updateNextData = updateNextData,
                updateConfirm = updateConfirm,
                updateEndData = updateEndData,
                updateAppData = updateAppData,
                uidBlockedMode = uidBlockedMode,
                uidTimeoutMs = uidTimeout,
                uidRetries = uidRetries,
                uidFailureWarning = uidFailureWarning,
                pairMismatchWarning = pairMismatchWarning
            )
        )
    }

    /**
     * The single write path, used both for the defaults reset and for a parsed load.
     */
    private fun apply(value: Settings) {
        // The flow is published first and the managers are configured afterwards. Only the two
        // timeout and retry pairs are passed to the managers here.
        _settings.value = value
        ModeManager.configure(
            value.modeTimeoutMs,
            value.modeRetries
        )
        CommandTransactionManager.configure(
            value.commandTimeoutMs,
            value.commandRetries
        )
        // Logs the effective values after clamping and nulling, with "-" for absent optional ones,
        // showing what a load actually produced.
        Log.i(
            TAG,
            "Protocol settings: commandTimeout=${value.commandTimeoutMs}ms " +
                "commandRetries=${value.commandRetries} modeTimeout=${value.modeTimeoutMs}ms " +
                "modeRetries=${value.modeRetries} reconnectDelay=${value.reconnectDelayMs ?: "-"}ms " +
                "discoveryRetryDelay=${value.discoveryRetryDelayMs ?: "-"}ms " +
                "discoveryStartRetryDelay=${value.discoveryStartRetryDelayMs ?: "-"}ms " +
                "adapterStartupDelay=${value.adapterStartupDelayMs ?: "-"}ms " +
                "preferredTargetWait=${value.preferredTargetWaitMs ?: "-"}ms " +
                "modeRequest=${value.modeRequest ?: "-"} modeConfirm=${value.modeConfirm ?: "-"} " +
                "modeSet=${value.modeSet ?: "-"} modeStop=${value.modeStop ?: "-"} " +
                "appVersionCommand=${value.appVersionCommand ?: "-"} " +
                "uidRequest=${value.uidRequest ?: "-"} uidResponse=${value.uidResponse ?: "-"} " +
                "pairInfoRequest=${value.pairInfoRequest ?: "-"} pairInfoResponse=${value.pairInfoResponse ?: "-"} " +
                "updateStart=${value.updateStart ?: "-"} updateNextData=${value.updateNextData ?: "-"} " +
                "updateConfirm=${value.updateConfirm ?: "-"} updateEndData=${value.updateEndData ?: "-"} " +
                "updateAppData=${value.updateAppData ?: "-"} uidBlockedMode=${value.uidBlockedMode ?: "-"} " +
                "uidTimeout=${value.uidTimeoutMs ?: "-"}ms uidRetries=${value.uidRetries ?: "-"} " +
                "uidFailureWarning=${value.uidFailureWarning ?: "-"} pairMismatchWarning=${value.pairMismatchWarning ?: "-"}"
        )
    }

    /**
     * Depth-first pre-order search: each element is tested before its children, and a match inside
     * an earlier sibling's subtree wins over a later sibling. Empty input returns null.
     */
    private fun findProtocolElement(elements: List<XmlElement>): XmlElement? {
        elements.forEach { element ->
            if (element.type == "protocol") return element
            // The recursion goes one call deeper per nesting level, and a null from a child
            // subtree moves the search on to the next sibling.
            val nested = findProtocolElement(element.children)
            if (nested != null) return nested
        }
        return null
    }
}
