/*
 * Adapts PhotoButtonElement to the shared three-argument renderer call; the object keeps no state,
 * and invoking it during composition emits the photo button in place.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.PhotoButtonElement
import com.example.autonica.xml.XmlElement

internal object PhotoButtonElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the photo button receives only the element and modifier.
        PhotoButtonElement(element = element, modifier = modifier)
    }
}
