/*
 * Holds a float x and y position with an integer width and height.
 */
package com.example.autonica.ui.elements

internal data class InputBounds(val x: Float, val y: Float, val width: Int, val height: Int)
