/*
 * Builds a scrollable language picker with a system-language row first, followed by one row per
 * language that LanguageManager reports as available. The current selection, the system code and
 * the language list are read from LanguageManager each time this composable runs. A row is marked
 * as selected when its code equals the current selection; that choice sets its background, border
 * width and border colour and checks its radio button. Tapping either the row or its radio button
 * passes that row's code to LanguageManager.select.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.autonica.language.LanguageManager
import com.example.autonica.xml.XmlElement

/**
 * XML element: LanguageMenuElement
 * Language selection menu showing "System Language" + available languages.
 */
@Composable
fun LanguageMenuElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    // The selection is read during composition, so the highlight shows whatever getSelection
    // returns at the time this function runs.
    val currentSelection = LanguageManager.getSelection()
    val systemSelection = LanguageManager.getSystemSelection()
    val languages = LanguageManager.getAvailableLanguages(context)

    // Build items: System Language first, then available languages
    val items = mutableListOf<Pair<String, String>>() // code -> displayName
    // The system row is keyed by the code from getSystemSelection. If an available language has
    // the same code, both rows compare equal to the selection and both appear selected.
    items.add(systemSelection to LanguageManager.resolve("@language_system"))
    languages.forEach { items.add(it.code to it.displayName) }

    // Item border and background styling
    val borderWidthSelected = 3.dp
    val borderWidthNormal = 2.dp
    // This colour is also used for unselected radio buttons, so the two match.
    val borderColor = Color(0xFF909090)
    val borderColorDimmed = Color(0xFF606060)
    val bgSelected = Color(0xFF505050)
    val bgNormal = Color(0xFF303030)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        items.forEach { (code, displayName) ->
            val selected = currentSelection == code
            val itemBg = if (selected) bgSelected else bgNormal
            val itemBorderWidth = if (selected) borderWidthSelected else borderWidthNormal
            val itemBorderColor = if (selected) borderColor else borderColorDimmed

            // Because clickable comes before padding, the padded area is also tappable, and the
            // whole rounded row responds to a tap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(itemBg, RoundedCornerShape(6.dp))
                    .border(itemBorderWidth, itemBorderColor, RoundedCornerShape(6.dp))
                    .clickable { LanguageManager.select(context, code) }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The radio button has its own onClick. Without it, a tap landing on the button
                // itself would not select the language.
                RadioButton(
                    selected = selected,
                    onClick = { LanguageManager.select(context, code) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = borderColor
                    )
                )
                Text(
                    text = displayName,
                    color = Color.White,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
        }
    }
}
