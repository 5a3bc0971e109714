/*
 * One completed trace, holding its raw bytes for one command and color.
 */
package com.example.autonica.protocol

data class OscilloscopeTraceFrame(
    val command: Int,
    val color: Int,
    val data: ByteArray
)
