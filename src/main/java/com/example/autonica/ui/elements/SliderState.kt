/*
 * An immutable slider snapshot whose range and command names default to zero and empty.
 */
package com.example.autonica.ui.elements

data class SliderState(
    val value: Float = 0f,
    val minimum: Float = 0f,
    val maximum: Float = 0f,
    val initialized: Boolean = false,
    val commandName: String = "",
    val setAttributeName: String = ""
)
