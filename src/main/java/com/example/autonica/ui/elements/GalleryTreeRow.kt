/*
 * Renders one line of the gallery tree as a text row inside a lazy list. The line's depth and
 * folder flag pick its color, font weight and leading glyph. A row is highlighted when its media
 * uri matches the shared selected item. Tapping a file row writes its media into that shared
 * state, so every row reading the same state updates its highlight.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GalleryTreeRow(
    items: List<GalleryTreeLine>,
    index: Int,
    rootColor: Color,
    folderColor: Color,
    fileColor: Color,
    selectedBackground: Color,
    selectedBorder: GalleryBorderData,
    rowExtraPadding: Dp,
    fontSize: TextUnit,
    fontFamily: FontFamily,
    selectedMedia: MutableState<GalleryMediaItem?>
) {
    val line = items[index]
    // Depth 0 is checked first, so a root line takes rootColor even when it is also a folder.
    val textColor = when {
        line.depth == 0 -> rootColor
        line.isFolder -> folderColor
        else -> fileColor
    }
    val fontWeight = if (line.isFolder) FontWeight.SemiBold else FontWeight.Normal
    // Selection is matched by uri, not by whole-item equality; folder lines have no media.
    val isSelected = line.media != null && line.media.uri == selectedMedia.value?.uri
    // Prefixes the indent for the line's depth, then a down triangle for folders or a bullet for
    // files.
    val pretty = galleryIndent(line.depth) + if (line.isFolder) "\u25be ${line.name}" else "\u2022 ${line.name}"

    Text(
        text = pretty,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) selectedBackground else Color.Transparent,
                RoundedCornerShape(5.dp)
            )
            .then(
                if (isSelected) {
                    Modifier.border(
                        selectedBorder.width.dp,
                        selectedBorder.color,
                        RoundedCornerShape(5.dp)
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 6.dp, vertical = rowExtraPadding + 2.dp)
            .clickable(enabled = !line.isFolder && line.media != null) {
                selectedMedia.value = line.media
            },
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily
    )
}
