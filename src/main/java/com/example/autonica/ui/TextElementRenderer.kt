/*
 * Adapts TextElement to the three-argument renderer call, so TextElementRenderer(element,
 * modifier, onNavigate) works like a function; the object itself holds no state.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.TextElement
import com.example.autonica.xml.XmlElement

internal object TextElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the text receives only the element and modifier.
        TextElement(element = element, modifier = modifier)
    }
}
