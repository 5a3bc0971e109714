/*
 * Decoded incoming packet: unsigned command byte, float value and attribute byte.
 */
package com.example.autonica.commands

data class SliderMessage(
    val command: Int,
    val value: Float,
    val attribute: Int
)
