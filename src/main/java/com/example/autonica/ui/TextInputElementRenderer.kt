/*
 * Adapts TextInputElement to the shared three-argument renderer call; invoking the stateless
 * object during composition emits the text input at the caller's position.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.TextInputElement
import com.example.autonica.xml.XmlElement

internal object TextInputElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; text input receives only the element and modifier.
        TextInputElement(element = element, modifier = modifier)
    }
}
