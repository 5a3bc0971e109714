/*
 * Assembles oscilloscope packets, keyed by command and color, into traces of a fixed size and
 * publishes the latest trace for each pair through a state flow. A command must first be
 * registered with its expected byte count, and packets for commands that are not registered are
 * dropped. receivePacket stores each packet and checks whether packets 0, 1, 2 and so on cover the
 * expected size without a gap. If they do, it concatenates and truncates them, clears that
 * assembly and replaces that color's frame for the command. Every public method is synchronized on
 * the object.
 */
package com.example.autonica.protocol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Собирает пакеты осциллографа и публикует готовые осциллограммы.
 */
object OscilloscopeDataManager {
    /**
     * A partial assembly is abandoned when its next packet arrives more than this many
     * milliseconds after the previous one.
     */
    private const val ASSEMBLY_TIMEOUT_MS = 3_000L

    private data class AssemblyKey(val command: Int, val color: Int)

    private data class Assembly(
        val packets: MutableMap<Int, ByteArray>,
        var lastUpdateMs: Long
    )

    /**
     * Expected trace length per command; clear() resets assemblies and traces but keeps these
     * registrations.
     */
    private val expectedByteCounts = mutableMapOf<Int, Int>()
    private val assemblies = mutableMapOf<AssemblyKey, Assembly>()

    /**
     * Maps command to a map of color to latest frame; publish replaces the maps rather than
     * mutating them.
     */
    private val _traces = MutableStateFlow<Map<Int, Map<Int, OscilloscopeTraceFrame>>>(emptyMap())
    val traces: StateFlow<Map<Int, Map<Int, OscilloscopeTraceFrame>>> = _traces.asStateFlow()

    @Synchronized
    fun registerOscilloscope(command: Int, byteCount: Int) {
        if (byteCount > 0) {
            expectedByteCounts[command] = byteCount
        }
    }

    @Synchronized
    fun isRegisteredCommand(command: Int): Boolean = command in expectedByteCounts

    @Synchronized
    fun receivePacket(command: Int, packetNumber: Int, color: Int, data: ByteArray) {
        if (packetNumber < 0 || color !in 0..7 || data.isEmpty()) {
            return
        }

        val expectedByteCount = expectedByteCounts[command] ?: return
        val now = System.currentTimeMillis()
        val key = AssemblyKey(command, color)
        // Packet 0 always starts a fresh assembly, as does a stale one, so a restarted
        // transmission discards old fragments; a repeated packet number overwrites the earlier
        // copy.
        val assembly = assemblies[key]?.takeIf {
            now - it.lastUpdateMs <= ASSEMBLY_TIMEOUT_MS && packetNumber != 0
        } ?: Assembly(packets = mutableMapOf(), lastUpdateMs = now)
        assemblies[key] = assembly

        // Copied so the caller can reuse its buffer without altering stored data.
        assembly.packets[packetNumber] = data.copyOf()
        assembly.lastUpdateMs = now

        // Example: with 100 expected bytes and packets 0, 1 and 2 of 40 bytes each, the walk stops
        // at 120; if packet 1 is absent it stops at 40 and waits.
        var accumulatedSize = 0
        var nextPacketNumber = 0
        while (true) {
            val packet = assembly.packets[nextPacketNumber] ?: break
            accumulatedSize += packet.size
            if (accumulatedSize >= expectedByteCount) {
                break
            }
            nextPacketNumber++
        }
        if (accumulatedSize < expectedByteCount) {
            return
        }

        val output = ByteArray(expectedByteCount)
        var offset = 0
        var packetIndex = 0
        while (offset < expectedByteCount) {
            val packet = assembly.packets[packetIndex] ?: return
            // In that example packet 2 contributes only its first 20 bytes, and any
            // higher-numbered packets are ignored.
            val copySize = minOf(packet.size, expectedByteCount - offset)
            packet.copyInto(output, destinationOffset = offset, endIndex = copySize)
            offset += copySize
            packetIndex++
        }

        assemblies.remove(key)
        publish(OscilloscopeTraceFrame(command, color, output))
    }

    @Synchronized
    fun dropAssembly(command: Int, color: Int) {
        assemblies.remove(AssemblyKey(command, color))
    }

    @Synchronized
    fun clear() {
        assemblies.clear()
        _traces.value = emptyMap()
    }

    /**
     * Building new maps gives the state flow a new value to emit.
     */
    private fun publish(frame: OscilloscopeTraceFrame) {
        val current = _traces.value
        val traceMap = current[frame.command].orEmpty().toMutableMap()
        traceMap[frame.color] = frame
        val updated = current.toMutableMap()
        updated[frame.command] = traceMap.toMap()
        _traces.value = updated.toMap()
    }
}
