/*
 * Adapts UpdateFilesElement to the shared three-argument renderer call; the object keeps no state,
 * and invoking it during composition emits that element in place.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.UpdateFilesElement
import com.example.autonica.xml.XmlElement

internal object UpdateFilesElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; this element gets only the element and modifier.
        UpdateFilesElement(element = element, modifier = modifier)
    }
}
