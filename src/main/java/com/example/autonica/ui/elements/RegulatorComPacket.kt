package com.example.autonica.ui.elements

/**
 * File-private; equality compares all six integer fields.
 */
private data class RegulatorComPacket(
    val protocol: Int,
    val linType: Int,
    val identifier: Int,
    val speeds: Int,
    val errors: Int,
    val dfm: Int
)
