/*
 * Draws one page as a full-screen box filled with the app background colour. Each parsed XML
 * element is handed to XmlElementHost along with the navigation callback.
 */
package com.example.autonica.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.autonica.MainActivity
import com.example.autonica.xml.XmlElement

@Composable
fun PageRenderer(
    elements: List<XmlElement>,
    onNavigate: (String) -> Unit
) {

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainActivity.APP_BACKGROUND),
        contentAlignment = Alignment.TopStart
    ) {

        // Each element gets the full page size and is aligned to the top-left corner, so elements
        // overlap and later ones are drawn above earlier ones.
        elements.forEach { element ->
            XmlElementHost(
                element = element,
                modifier = Modifier.fillMaxSize(),
                onNavigate = onNavigate
            )
        }
    }
}
