/*
 * Adapts UserTableElement to the three-argument renderer call, letting callers invoke the
 * stateless object like a function from composition to emit the user table.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.UserTableElement
import com.example.autonica.xml.XmlElement

internal object UserTableElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the user table receives only the element and modifier.
        UserTableElement(element = element, modifier = modifier)
    }
}
