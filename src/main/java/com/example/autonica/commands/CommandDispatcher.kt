/*
 * Routes outgoing command messages to a swappable transport. It also keeps the last received
 * message per command code, and per command and attribute pair, as state flows. Names become codes
 * through CommandManager, so name-based calls fail until it has been loaded. Flows are created on
 * first read or first receipt, so a collector that subscribes before any message arrives still
 * sees later updates. clearReceived resets stored values but leaves the app version command's
 * values in place.
 */
package com.example.autonica.commands

import com.example.autonica.protocol.ProtocolSettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CommandDispatcher {

    /**
     * Volatile so that a transport swapped on one thread is seen by send calls on others.
     */
    @Volatile
    private var transport: CommandTransport = DebugCommandTransport

    private val receivedStates =
        ConcurrentHashMap<Int, MutableStateFlow<CommandMessage?>>()

    /**
     * Keyed by command and masked attribute byte, so messages that differ only in attribute are
     * stored apart.
     */
    private val receivedFullStates =
        ConcurrentHashMap<ReceivedStateKey, MutableStateFlow<CommandMessage?>>()

    /**
     * Returned for unknown command names; nothing here ever writes it, so it stays null.
     */
    private val emptyState = MutableStateFlow<CommandMessage?>(null)

    private data class ReceivedStateKey(
        val command: Int,
        val attribute: Int
    )

    fun setTransport(newTransport: CommandTransport) {
        transport = newTransport
        println("COMMAND TRANSPORT: ${newTransport::class.java.simpleName}")
    }

    fun useDebugTransport() {
        transport = DebugCommandTransport
        println("COMMAND TRANSPORT: DebugCommandTransport")
    }

    /**
     * Returns false without sending when the name is not defined; the attribute is cut to its low
     * byte, so 0x1FF goes out as 0xFF.
     */
    fun send(
        commandName: String,
        value: Float = 0f,
        attribute: Int = 0
    ): Boolean {

        val command = CommandManager.getCommand(commandName)

        if (command == null) {
            println("COMMAND NOT FOUND: $commandName")
            return false
        }

        return send(
            CommandMessage(
                command = command,
                value = value,
                attribute = attribute and 0xFF
            )
        )
    }

    /**
     * Any exception from the transport is logged and turned into false, so callers only see a
     * Boolean.
     */
    fun send(message: CommandMessage): Boolean {
        return try {
            transport.send(message)
        } catch (e: Exception) {
            println("COMMAND SEND ERROR: ${e.message}")
            false
        }
    }

    /**
     * Only the map key is masked; the stored message keeps its attribute exactly as given.
     */
    fun receive(message: CommandMessage) {
        receivedStates
            .getOrPut(message.command) { MutableStateFlow(null) }
            .value = message

        val fullKey = ReceivedStateKey(
            command = message.command,
            attribute = message.attribute and 0xFF
        )

        receivedFullStates
            .getOrPut(fullKey) { MutableStateFlow(null) }
            .value = message
    }

    fun receive(
        command: Int,
        value: Float,
        attribute: Int
    ) {
        receive(
            CommandMessage(
                command = command,
                value = value,
                attribute = attribute and 0xFF
            )
        )
    }

    fun state(commandName: String): StateFlow<CommandMessage?> {
        val command = CommandManager.getCommand(commandName)
            ?: return emptyState

        return state(command)
    }

    fun state(commandCode: Int): StateFlow<CommandMessage?> {
        return receivedStates.getOrPut(commandCode) {
            MutableStateFlow(null)
        }
    }

    fun fullState(
        commandCode: Int,
        attributeCode: Int
    ): StateFlow<CommandMessage?> {

        val attribute = attributeCode and 0xFF

        val key = ReceivedStateKey(
            command = commandCode,
            attribute = attribute
        )

        return receivedFullStates.getOrPut(key) {
            MutableStateFlow(null)
        }
    }

    /**
     * Unlike fullState, this reads without creating an entry, so it returns null for a pair never
     * received.
     */
    fun getLastFull(
        commandCode: Int,
        attributeCode: Int
    ): CommandMessage? {
        val attribute = attributeCode and 0xFF

        val key = ReceivedStateKey(
            command = commandCode,
            attribute = attribute
        )

        return receivedFullStates[key]?.value
    }

    fun getLast(commandName: String): CommandMessage? {
        val command = CommandManager.getCommand(commandName) ?: return null
        return receivedStates[command]?.value
    }

    fun clearReceived() {
        val appVersionCommand = ProtocolSettingsManager.settings.value.appVersionCommand
            ?.let { CommandManager.getCommand(it) }

        // Values are set to null rather than entries removed, so existing collectors stay attached
        // and observe the reset.
        receivedStates.forEach { (command, state) ->
            if (appVersionCommand == null || command != appVersionCommand) {
                state.value = null
            }
        }

        receivedFullStates.forEach { (key, state) ->
            if (appVersionCommand == null || key.command != appVersionCommand) {
                state.value = null
            }
        }
    }
}
