/*
 * Command code, float value and attribute byte; bit 0 means blink, and bits 1 to 7 give
 * colorIndex.
 */
package com.example.autonica.commands

data class CommandMessage(
    val command: Int,
    val value: Float = 0f,
    val attribute: Int = 0
) {
    val colorIndex: Int
        get() = (attribute and 0xFF) ushr 1

    val blink: Boolean
        get() = (attribute and 0x01) != 0
}
