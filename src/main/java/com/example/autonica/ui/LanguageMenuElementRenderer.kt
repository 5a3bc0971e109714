/*
 * Adapts LanguageMenuElement to the shared three-argument renderer call; invoking the stateless
 * object during composition emits the language menu exactly where the caller places it.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.LanguageMenuElement
import com.example.autonica.xml.XmlElement

internal object LanguageMenuElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the language menu receives only the element and modifier.
        LanguageMenuElement(element = element, modifier = modifier)
    }
}
