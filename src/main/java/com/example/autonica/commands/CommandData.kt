/*
 * Pairs a float value with an integer attribute.
 */
package com.example.autonica.commands

data class CommandData(
    val value: Float,
    val attribute: Int
)
