/*
 * Adapts ButtonElement to the shared three-argument renderer signature used by ElementRenderers.
 * Element and modifier pass through untouched.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ButtonElement
import com.example.autonica.xml.XmlElement

internal object ButtonElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // Forwards onNavigate, so this button can trigger navigation with a string.
        ButtonElement(element = element, modifier = modifier, onNavigate = onNavigate)
    }
}
