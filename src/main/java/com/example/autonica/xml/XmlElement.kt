package com.example.autonica.xml

/**
 * One element of a page. x, y, width and height are fractions (0..1) of the parent.
 */
data class XmlElement(
    val type: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val attributes: Map<String, String>,
    val children: List<XmlElement>
)
