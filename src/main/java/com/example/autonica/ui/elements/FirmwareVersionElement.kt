/*
 * Renders a firmware panel from an XmlElement with two rows. The first row shows the controller's
 * installed version and appears only while Bluetooth is connected. The second lists up to three
 * available firmware versions as selectable boxes. The resolved device type keys the version
 * lookup, the selection store and the update-state store. A launched effect asks the selection
 * store for a default whenever the device or its version list changes, and a click writes the
 * chosen version into that same store, whose flow redraws the highlight.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.language.LanguageManager
import com.example.autonica.update.FirmwareVersionSelectionStore
import com.example.autonica.update.UpdateManager
import com.example.autonica.update.UpdateStateStore
import com.example.autonica.update.UpdateTargetStore
import com.example.autonica.xml.XmlElement

/**
 * The caller's modifier sizes the whole element, and its height drives every font size below.
 */
@Composable
fun FirmwareVersionElement(
    element: XmlElement,
    modifier: Modifier
) {
    // Collecting this flow recomposes the element whenever the update target changes, which
    // switches every per-device lookup below to the new key.
    val selectedDeviceType by UpdateTargetStore.updateFile.collectAsState()
    // With no update target, the connected controller's type is used (as by the update-start
    // button), and with neither an empty device type is the key for every per-device store.
    val deviceType = selectedDeviceType ?: UpdateManager.getConnectedFirmwareDeviceType() ?: ""
    // A missing or blank attribute falls back to the default text key.
    val installedText =
        element.attributes["installedText"]?.trim().orEmpty().ifEmpty {
            "@menu_text_update_installed_version"
        }
    // The attribute value or default key is resolved at each recomposition, and a colon is
    // appended only when it is displayed.
    val resolvedInstalledText = LanguageManager.resolve(installedText)
    val firmwareVersionsText =
        element.attributes["availableText"]?.trim().orEmpty().ifEmpty {
            "@menu_text_update_available_versions"
        }
    val resolvedFirmwareVersionsText = LanguageManager.resolve(firmwareVersionsText)
    // The list is read directly, not as state, so it is fetched again on each recomposition, such
    // as one triggered by the stores collected below.
    val firmware = UpdateManager.getFirmwareVersions(deviceType)
    // The effect restarts only when the list of version strings changes
    val firmwareKey = firmware.joinToString("|") { it.version }
    // For versions 1.0 and 1.1 the key is "1.0|1.1". Changes to other item fields that leave the
    // version strings unchanged do not rerun ensureDefault.
    LaunchedEffect(deviceType, firmwareKey) {
        // This runs after composition, so the first frame may show no selected box until the store
        // emits its default.
        FirmwareVersionSelectionStore.ensureDefault(deviceType, firmware)
    }
    // The store hands out a separate flow per device type, and a change of deviceType makes
    // collectAsState follow the new one.
    val storedSelectedVersion by FirmwareVersionSelectionStore.state(deviceType).collectAsState()
    val updateState by UpdateStateStore.state(deviceType).collectAsState()
    val bluetoothState by BluetoothUiState.state.collectAsState()
    // A null update state for this device shows the placeholder instead of a version.
    val version = updateState ?: "---"

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // On a 100 px tall element, labels get 22 px and versions 26 px, converted to sp through
        // the density so their rendered size follows the box height.
        val installedTextFontSize = with(density) { (maxHeight.toPx() * 0.22f).toSp() }
        val versionFontSize = with(density) { (maxHeight.toPx() * 0.26f).toSp() }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // When disconnected, the available-versions row is the only weighted child, so it
            // takes the full height despite its 0.5 weight.
            if (bluetoothState == BluetoothUiState.State.CONNECTED) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.5f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "$resolvedInstalledText:",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFD0D0D0),
                        fontSize = installedTextFontSize,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Start,
                        maxLines = 1
                    )
                    // Weights 1 and 1.95 give the label about 34% of the row width (1 / 2.95) and
                    // the value area about 66%.
                    Row(
                        modifier = Modifier.weight(1.95f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = version,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = versionFontSize,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                        // The two empty spacers leave the version one third of its area, roughly
                        // lining it up with the first of up to three version boxes below.
                        Spacer(modifier = Modifier.weight(1f))
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.5f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$resolvedFirmwareVersionsText:",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFD0D0D0),
                    fontSize = installedTextFontSize,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Start,
                    maxLines = 1
                )

                // With no versions for this device, a dim placeholder takes the same 1.95 weight,
                // so the label keeps its width.
                if (firmware.isEmpty()) {
                    Text(
                        text = "---",
                        modifier = Modifier.weight(1.95f),
                        color = Color(0xFF909090),
                        fontSize = versionFontSize,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                } else {
                    Row(
                        modifier = Modifier
                            .weight(1.95f)
                            .fillMaxHeight(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the first three versions in the order returned are shown. With
                        // fewer, each box widens, so two versions each get half the area minus the
                        // 4 dp gap.
                        firmware.take(3).forEach { item ->
                            val isSelected = storedSelectedVersion == item.version
                            // Highlighting is plain string equality with the stored selection, so
                            // a stored version outside the first three highlights no box.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(0.82f)
                                    .background(
                                        if (isSelected) Color(0xFF505050) else Color(0xFF303030)
                                    )
                                    .border(
                                        width = if (isSelected) 2.dp else 1.dp,
                                        color = if (isSelected) Color(0xFFD0D0D0) else Color(0xFF606060)
                                    )
                                    .clickable {
                                        // No local state is kept: the store's flow emits the new
                                        // selection, and recomposition moves the highlight to this
                                        // box.
                                        FirmwareVersionSelectionStore.select(deviceType, item.version)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = item.version,
                                    modifier = Modifier.padding(horizontal = 2.dp),
                                    color = Color.White,
                                    fontSize = versionFontSize,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
