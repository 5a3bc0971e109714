package com.example.autonica.ui.elements

/**
 * Equality compares all six integer fields.
 */
internal data class RegulatorComPacket(
    val protocol: Int,
    val linType: Int,
    val identifier: Int,
    val speeds: Int,
    val errors: Int,
    val dfm: Int
)
