/*
 * Wraps one to six bytes and tests whether an incoming packet starts with them.
 */
package com.example.autonica.commands

data class ButtonCommand(
    val bytes: ByteArray
) {
    init {
        require(bytes.isNotEmpty()) { "Button command must contain at least 1 byte" }
        require(bytes.size <= 6) { "Button command can contain at most 6 bytes" }
    }

    val length: Int
        get() = bytes.size

    /**
     * Prefix match: bytes 0A 0B match packet 0A 0B FF but not packet 0A.
     */
    fun matches(packet: ByteArray): Boolean {
        if (packet.size < bytes.size) {
            return false
        }

        return bytes.indices.all { index ->
            packet[index] == bytes[index]
        }
    }
}
