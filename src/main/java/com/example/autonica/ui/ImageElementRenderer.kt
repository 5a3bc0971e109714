/*
 * Adapts ImageElement to the three-argument renderer call, so ImageElementRenderer(element,
 * modifier, onNavigate) works like a function; the object holds no state of its own.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ImageElement
import com.example.autonica.xml.XmlElement

internal object ImageElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the image receives only the element and modifier.
        ImageElement(element = element, modifier = modifier)
    }
}
