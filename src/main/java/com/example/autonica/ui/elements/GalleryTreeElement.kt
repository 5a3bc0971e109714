/*
 * Sort field, direction and the selected item live in state remembered on first composition.
 * Changing the sort restarts the asynchronous load of tree lines, and the row keys are rebuilt
 * from each new list. The left pane stacks the sort bar over a lazy list of rows, and the right
 * pane reads the selection to show a photo or play a video. The private helpers below reparse the
 * attribute text on every recomposition, and each falls back to a fixed default.
 */
package com.example.autonica.ui.elements

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.example.autonica.R
import com.example.autonica.language.LanguageManager
import com.example.autonica.ui.LocalXmlCurrentElementHeight
import com.example.autonica.xml.XmlElement
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * XML element: galleryTree
 * The app's photos and videos, as the photo, camera and video buttons save them under
 * Pictures/<folder>/… and Movies/<folder>/…, shown as one folder tree beside a preview of the
 * selected file: a photo is shown, a video is played.
 *
 * Attributes: folder (default "Autonica", the buttons' default), sort ("date" or "name"),
 * descending (default true), dateText and nameText (labels of the sort bar, "@key" allowed;
 * tapping the active field turns the direction), rootColor, folderColor, fileColor,
 * selectedBackground (each "#RRGGBB[,opacity%]"), selectedBorder ("<w>px <style> <#color>"),
 * rowPadding (dp), font, fontSize (% of the element's height).
 */
@Composable
fun GalleryTreeElement(element: XmlElement, modifier: Modifier) {
    val context = LocalContext.current
    val attributes = element.attributes
    // A blank or whitespace-only folder also falls back to "Autonica"; the name is a produceState
    // key, so a new folder value triggers a reload.
    val rootName = attributes["folder"]?.trim().takeIf { !it.isNullOrEmpty() } ?: "Autonica"
    // Remembered without keys, so a later change of the sort attribute never overrides the user's
    // choice; only "name" in any case selects NAME.
    val appliedSortField = remember {
        mutableStateOf(if (attributes["sort"]?.trim().equals("name", ignoreCase = true)) GallerySortField.NAME else GallerySortField.DATE)
    }
    // Only the exact text "false" after trimming gives ascending; "False", "no" or a missing
    // attribute all mean descending.
    val appliedDescending = remember { mutableStateOf(attributes["descending"]?.trim() != "false") }
    val selectedMedia = remember { mutableStateOf<GalleryMediaItem?>(null) }
    // loadTreeLines reads the sort state once, so the applied values are keys: a change reloads.
    // The list is read here, once, so the LazyColumn below gets it together with its keys.
    val lines = produceState(emptyList<GalleryTreeLine>(), rootName, appliedSortField.value, appliedDescending.value) {
        // produceState keeps its value when a key changes, so the previous list stays visible
        // until the new load finishes; the very first frame shows an empty list.
        value = loadTreeLines(context, rootName, appliedSortField, appliedDescending)
    }.value
    // A folder line holds only its name, which may repeat under another parent, so rows are keyed
    // by their path from the root (files by their uri).
    val lineKeys = remember(lines) {
        val path = mutableListOf<String>()
        lines.map { line ->
            while (path.size > line.depth) path.removeAt(path.lastIndex)
            path.add(line.name)
            line.media?.uri?.toString() ?: path.joinToString("/")
        }
    }

    val rootColor = parseGalleryColor(attributes["rootColor"], Color.White)
    val folderColor = parseGalleryColor(attributes["folderColor"], Color(0xFFD0D0D0))
    val fileColor = parseGalleryColor(attributes["fileColor"], Color.White)
    val selectedBackground = parseGalleryColor(attributes["selectedBackground"], Color(0xFF505050))
    val selectedBorder = parseGalleryBorder(attributes["selectedBorder"] ?: "1px solid #D0D0D0")
    val rowExtraPadding = (attributes["rowPadding"]?.trim()?.removeSuffix("dp")?.toFloatOrNull() ?: 0f).dp
    val fontFamily = parseGalleryFontFamily(attributes["font"] ?: "monospace")
    val fontSizePercent = attributes["fontSize"]?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 4f
    // Worked example: a 300dp-tall element at the default 4% gives 12dp in pixels, and toSp
    // divides by the font scale, so the text stays 12dp tall whatever the system font scale is.
    val fontSize = with(LocalDensity.current) { (LocalXmlCurrentElementHeight.current.toPx() * fontSizePercent / 100f).toSp() }

    Row(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(6.dp)) {
                listOf(
                    GallerySortField.DATE to (attributes["dateText"] ?: "Date"),
                    GallerySortField.NAME to (attributes["nameText"] ?: "Name")
                ).forEach { (field, label) ->
                    val active = appliedSortField.value == field
                    val arrow = if (!active) "" else if (appliedDescending.value) " \u25bc" else " \u25b2"
                    Text(
                        text = LanguageManager.resolve(label) + arrow,
                        modifier = Modifier.clickable {
                            // Tapping the active label flips the direction, and tapping the other
                            // one switches the field but keeps the direction. Either way a
                            // produceState key changes, so the lines reload.
                            if (active) appliedDescending.value = !appliedDescending.value else appliedSortField.value = field
                        },
                        color = if (active) rootColor else folderColor,
                        fontSize = fontSize,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = fontFamily
                    )
                }
            }
            // lines and lineKeys are read by the same index, so both must come from one list;
            // LazyColumn throws on duplicate keys, so those keys must stay unique.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(
                    count = lines.size,
                    key = GalleryItemKeyAt({ key -> key!! }, lineKeys),
                    contentType = GalleryItemContentTypeAt(NullItemValue, lines)
                ) { index ->
                    GalleryTreeRow(
                        lines, index, rootColor, folderColor, fileColor, selectedBackground, selectedBorder,
                        rowExtraPadding, fontSize, fontFamily, selectedMedia
                    )
                }
            }
        }
        // The preview takes the other half of the width. A null selection, or a MIME type that is
        // neither image/ nor video/, leaves it empty, since the when has no else branch.
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            val media = selectedMedia.value
            when {
                media == null -> Unit
                media.mimeType.startsWith("image/") -> GalleryPhoto(media)
                media.mimeType.startsWith("video/") -> GalleryVideo(media)
            }
        }
    }
}

@Composable
private fun GalleryPhoto(media: GalleryMediaItem) {
    val context = LocalContext.current
    // Keyed on the uri and decoded on the IO dispatcher; nothing is drawn until a bitmap arrives,
    // and a null result also draws nothing.
    val bitmap by produceState<Bitmap?>(null, media.uri) {
        value = withContext(Dispatchers.IO) { loadMediaBitmap(context, media) }
    }
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription = media.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun GalleryVideo(media: GalleryMediaItem) {
    val context = LocalContext.current
    // Keying remember on the uri builds a new player for each selected video. DisposableEffect,
    // keyed on that player, then runs the disposal returned for the old one.
    val player = remember(media.uri) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        player.setMediaItem(MediaItem.fromUri(media.uri))
        player.prepare()
        player.playWhenReady = true
        ExoPlayerDisposable(player)
    }
    // factory inflates the layout once and casts its root to SurfaceView, which throws if the root
    // is another view type; update attaches the current player's video output to that surface.
    AndroidView(
        factory = { viewContext -> LayoutInflater.from(viewContext).inflate(R.layout.gallery_video_player, null) as SurfaceView },
        modifier = Modifier.fillMaxSize(),
        update = { view -> player.setVideoSurfaceView(view) }
    )
}

/**
 * "#RRGGBB" or "#AARRGGBB", with an optional ",opacity%"; a missing or unreadable value gives the
 * default.
 */
private fun parseGalleryColor(value: String?, default: Color): Color {
    // Trace: "#FF0000,50" splits into "#FF0000" and "50", parses to opaque red, and alpha 1 × 50 /
    // 100 gives 0.5; an alpha given as "#AARRGGBB" is scaled the same way. Opacity is clamped to
    // 0–100, and unreadable opacity counts as 100.
    val parts = value?.split(",") ?: return default
    // parseColor throws on text it cannot read, and runCatching turns that into the default;
    // Android's named colours are accepted too.
    val argb = runCatching { android.graphics.Color.parseColor(parts[0].trim()) }.getOrNull() ?: return default
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    val color = Color(argb)
    return color.copy(alpha = color.alpha * opacity.coerceIn(0f, 100f) / 100f)
}

/**
 * "width style color": the style token is ignored, and "0" means no border.
 */
private fun parseGalleryBorder(value: String): GalleryBorderData {
    // The default "1px solid #D0D0D0" gives width 1 and colour #D0D0D0; "0" has no third token, so
    // the width is 0 and the colour is transparent.
    val parts = value.trim().split(Regex("\\s+"))
    val width = parts[0].removeSuffix("px").toFloatOrNull() ?: 0f
    return GalleryBorderData(width, parseGalleryColor(parts.getOrNull(2), Color.Transparent))
}

/**
 * Matching ignores case and surrounding spaces; any name not listed falls back to
 * FontFamily.Default instead of failing.
 */
private fun parseGalleryFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase(Locale.ROOT)) {
        "monospace", "roboto mono", "courier new", "mono", "courier" -> FontFamily.Monospace
        "sans-serif", "sans", "arial" -> FontFamily.SansSerif
        "serif", "times new roman", "times" -> FontFamily.Serif
        "cursive" -> FontFamily.Cursive
        else -> FontFamily.Default
    }
}
