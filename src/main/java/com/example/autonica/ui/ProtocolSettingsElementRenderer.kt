/*
 * Adapts ProtocolSettingsElement to the shared three-argument renderer call; the object keeps no
 * state and, when invoked during composition, emits that element in place.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ProtocolSettingsElement
import com.example.autonica.xml.XmlElement

internal object ProtocolSettingsElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is part of the shared signature only and is ignored here.
        ProtocolSettingsElement(element = element, modifier = modifier)
    }
}
