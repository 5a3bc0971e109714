/*
 * Adapts CameraButtonElement to the shared three-argument renderer signature, so it can sit in
 * ElementRenderers beside renderers that do navigate.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.CameraButtonElement
import com.example.autonica.xml.XmlElement

internal object CameraButtonElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the camera button receives only the element and modifier.
        CameraButtonElement(element = element, modifier = modifier)
    }
}
