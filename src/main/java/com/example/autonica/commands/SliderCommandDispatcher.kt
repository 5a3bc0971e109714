/*
 * Packs a command code, a float value and an attribute code into a six-byte packet for an injected
 * sender. It also decodes incoming packets into SliderMessage events on a shared flow. Both codes
 * are looked up in CommandManager, so the attribute name must be defined there too. send returns
 * false until setSender supplies a function.
 */
package com.example.autonica.commands

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SliderCommandDispatcher {

    private var sender: ((ByteArray) -> Boolean)? = null

    fun setSender(value: ((ByteArray) -> Boolean)?) {
        sender = value
    }

    fun send(
        commandName: String,
        value: Float,
        attributeName: String
    ): Boolean {
        val commandId = CommandManager.getCommand(commandName) ?: return false
        val attributeId = CommandManager.getCommand(attributeName) ?: return false

        // Each code must fit one unsigned byte.
        if (commandId !in 0..255) return false
        if (attributeId !in 0..255) return false

        val data = packet(commandId, value, attributeId)

        val currentSender = sender ?: return false

        return currentSender(data)
    }

    /**
     * The 6-byte packet for codes that fit in a byte; CommandDispatcher's Bluetooth transport
     * sends its messages in the same layout.
     */
    fun packet(commandId: Int, value: Float, attributeId: Int): ByteArray {
        // The value travels as its IEEE 754 bits in little-endian order; 1.0f is 0x3F800000 and is
        // sent as 00 00 80 3F.
        val valueBits = value.toBits()

        return byteArrayOf(
            commandId.toByte(),
            (valueBits and 0xFF).toByte(),
            ((valueBits shr 8) and 0xFF).toByte(),
            ((valueBits shr 16) and 0xFF).toByte(),
            ((valueBits shr 24) and 0xFF).toByte(),
            attributeId.toByte()
        )
    }

    /**
     * The flow has no replay, so packets that arrive with no collector are lost; once a slow
     * collector fills all 64 slots, tryEmit drops new messages.
     */
    private val _incoming = MutableSharedFlow<SliderMessage>(
        extraBufferCapacity = 64
    )

    val incoming: SharedFlow<SliderMessage> = _incoming.asSharedFlow()

    fun receive(packet: ByteArray) {
        // Packets shorter than six bytes are ignored, and bytes past the sixth are never read.
        if (packet.size < 6) return

        val command = packet[0].toInt() and 0xFF

        val valueBits =
            (packet[1].toInt() and 0xFF) or
                    ((packet[2].toInt() and 0xFF) shl 8) or
                    ((packet[3].toInt() and 0xFF) shl 16) or
                    ((packet[4].toInt() and 0xFF) shl 24)

        val value = Float.fromBits(valueBits)
        val attribute = packet[5].toInt() and 0xFF

        _incoming.tryEmit(
            SliderMessage(
                command = command,
                value = value,
                attribute = attribute
            )
        )
    }
}
