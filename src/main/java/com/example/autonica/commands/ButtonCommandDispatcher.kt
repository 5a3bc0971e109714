/*
 * Turns comma-separated command names into ButtonCommand bytes, hands them to a settable sender
 * and republishes received packets on the incoming flow. parse looks up each name with
 * CommandManager, send parses and then delegates to the sender if one is set, and receive emits at
 * most the first six bytes of a packet.
 */
package com.example.autonica.commands

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ButtonCommandDispatcher {
    /**
     * With no replay and 64 spare slots, tryEmit drops packets that arrive when the buffer is full
     * or when nothing is collecting.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(replay = 0, extraBufferCapacity = 64)
    val incoming = _incoming.asSharedFlow()

    private var sender: ((ButtonCommand) -> Boolean)? = null

    fun setSender(value: ((ButtonCommand) -> Boolean)?) {
        sender = value
    }

    fun parse(commandText: String?): ButtonCommand? {
        val line = commandText?.trim().orEmpty()
        // The text "0" means no command.
        if (line.isEmpty() || line == "0") {
            return null
        }

        // Empty entries are dropped before the count check, so "A,,B" yields two parts.
        val parts = line.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        if (parts.isEmpty() || parts.size > 6) {
            println("BUTTON COMMAND INVALID LENGTH: $line")
            return null
        }

        val bytes = ByteArray(parts.size)

        parts.forEachIndexed { index, name ->
            val value = CommandManager.getCommand(name)

            if (value == null) {
                println("BUTTON COMMAND NOT FOUND: $name")
                // This return leaves parse itself, because forEachIndexed is inline.
                return null
            }

            // For example, a value of 255 is accepted and stored as the byte -1 (FF), while 256 or
            // -1 is rejected.
            if (value !in 0..255) {
                println("BUTTON COMMAND OUT OF BYTE RANGE: $name=$value")
                return null
            }

            bytes[index] = value.toByte()
        }

        return ButtonCommand(bytes)
    }

    fun send(commandText: String?): Boolean {
        val command = parse(commandText) ?: return false
        val activeSender = sender

        // Without a sender the command is only printed as hex
        if (activeSender == null) {
            val hex = command.bytes.joinToString(" ") {
                "%02X".format(it.toInt() and 0xFF)
            }
            println("BUTTON COMMAND TX: $hex")
            // Returns false even though the command was printed.
            return false
        }

        return activeSender(command)
    }

    fun receive(packet: ByteArray) {
        if (packet.isEmpty()) {
            return
        }

        // Copying means later writes to the caller's array do not change what collectors see; a
        // 10-byte packet yields its first 6 bytes.
        val data = if (packet.size <= 6) {
            packet.copyOf()
        } else {
            packet.copyOfRange(0, 6)
        }

        _incoming.tryEmit(data)
    }
}
