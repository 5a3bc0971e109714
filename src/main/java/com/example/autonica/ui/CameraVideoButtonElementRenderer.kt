/*
 * Adapts CameraVideoButtonElement to the shared three-argument renderer signature, so
 * ElementRenderers can hold it beside renderers that navigate.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.CameraVideoButtonElement
import com.example.autonica.xml.XmlElement

internal object CameraVideoButtonElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; this button receives only the element and modifier.
        CameraVideoButtonElement(element = element, modifier = modifier)
    }
}
