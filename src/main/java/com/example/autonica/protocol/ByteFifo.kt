/*
 * Fixed-capacity ring buffer of bytes whose members are all synchronized on the instance, so
 * producer and consumer threads always see matching readIndex, writeIndex and stored values.
 */
package com.example.autonica.protocol

/**
 * Byte-oriented circular FIFO.
 *
 * It stores bytes in arrival order in a fixed backing array.
 */
class ByteFifo(private val capacity: Int = 4096) {
    private val buffer = ByteArray(capacity)
    private var readIndex = 0
    private var writeIndex = 0
    /**
     * The stored count tells a full buffer from an empty one, since readIndex equals writeIndex in
     * both cases.
     */
    private var stored = 0

    @Synchronized
    fun size(): Int = stored

    @Synchronized
    fun isEmpty(): Boolean = stored == 0

    @Synchronized
    fun clear() {
        readIndex = 0
        writeIndex = 0
        stored = 0
    }

    @Synchronized
    fun add(value: Byte): Boolean {
        if (stored >= capacity) return false
        buffer[writeIndex] = value
        writeIndex = (writeIndex + 1) % capacity
        stored++
        return true
    }

    @Synchronized
    fun add(data: ByteArray): Boolean {
        // The whole array is rejected when it doesn't fit, so a partial write never happens. For
        // example, with capacity 4096 and 4000 bytes stored, a 97-byte array returns false.
        if (data.size > capacity - stored) return false
        data.forEach { value ->
            buffer[writeIndex] = value
            writeIndex = (writeIndex + 1) % capacity
            stored++
        }
        return true
    }

    @Synchronized
    fun get(): Byte? {
        if (stored == 0) return null
        val value = buffer[readIndex]
        readIndex = (readIndex + 1) % capacity
        stored--
        return value
    }

    /** Reads without consuming, using logical offset zero for the oldest byte. */
    @Synchronized
    fun peek(offset: Int): Byte? {
        if (offset < 0 || offset >= stored) return null
        // Offsets wrap around the array: with capacity 4096, readIndex 4095 and offset 2, the byte
        // comes from index 1.
        return buffer[(readIndex + offset) % capacity]
    }

    /** Consumes exactly [count] oldest bytes or changes nothing. */
    @Synchronized
    fun read(count: Int): ByteArray? {
        if (count < 0 || stored < count) return null
        val result = ByteArray(count) {
            val value = buffer[readIndex]
            readIndex = (readIndex + 1) % capacity
            value
        }
        stored -= count
        return result
    }

    @Synchronized
    fun discardFront(count: Int): Int {
        if (count <= 0 || stored == 0) return 0
        // Requests beyond the stored count are clamped, and the returned value is how many bytes
        // were actually dropped.
        val requested = count.coerceAtMost(stored)
        readIndex = (readIndex + requested) % capacity
        stored -= requested
        return requested
    }
}
