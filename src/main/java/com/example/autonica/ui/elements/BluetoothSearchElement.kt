/*
 * Renders a Compose panel listing Bluetooth devices found by BluetoothSearchController, configured
 * from an XmlElement's attributes and children. The name prefix comes from the element's
 * namePrefix attribute or, failing that, from UpdateTargetStore. A non-empty prefix starts a
 * search when the panel enters composition and ends it on disposal. Rows are drawn from the
 * controller's uiState flow, and their taps and buttons call back into the controller. An element
 * named bluetooth_search gets registration behaviour (select a candidate, identify), while any
 * other name gets manual behaviour (toggle selection, remove pairing).
 */
package com.example.autonica.ui.elements

import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.language.LanguageManager
import com.example.autonica.update.UpdateTargetStore
import com.example.autonica.xml.XmlElement

@Composable
fun BluetoothSearchElement(
    element: XmlElement,
    modifier: Modifier,
) {
    val bluetoothNameFromUpdate by UpdateTargetStore.bluetoothName.collectAsState()
    // Whitespace-only values count as absent, so an attribute of " " falls through to the name
    // from UpdateTargetStore.
    val namePrefixFromRegistration = element.attributes["namePrefix"]
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // Precedence is the attribute, then the stored name, then an empty string; an empty prefix
    // means no search is started and Refresh stays disabled.
    val namePrefix = namePrefixFromRegistration ?: bluetoothNameFromUpdate ?: ""
    val isDeviceMenuSearch = element.attributes["name"] == "bluetooth_search"
    // Only the first child button whose clickAction matches registrationIdentify, ignoring case,
    // is used. Its clickCommand may be null and is passed on unchanged.
    val identifyButton = element.children.firstOrNull {
        it.type == "button" && it.attributes["clickAction"].equals("registrationIdentify", ignoreCase = true)
    }
    val identifyCommand = identifyButton?.attributes?.get("clickCommand")

    // Because the effect is keyed on namePrefix, a changed prefix runs the old onDispose, which
    // calls leave, before enter runs with the new prefix. Both branches test the same captured
    // value, so leave is only called after a matching enter.
    DisposableEffect(namePrefix) {
        if (namePrefix.isNotEmpty()) {
            BluetoothSearchController.enter(namePrefix)
        }
        onDispose {
            if (namePrefix.isNotEmpty()) {
                BluetoothSearchController.leave()
            }
        }
    }

    val state by BluetoothSearchController.uiState.collectAsState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF202020))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (namePrefix.isNotEmpty()) {
                    // In registration mode the bare prefix is the title; otherwise it replaces the
                    // {device} token in the translated template.
                    if (isDeviceMenuSearch) namePrefix else localized("bluetooth_search_devices_named", "{device}" to namePrefix)
                } else {
                    localized("bluetooth_search_devices")
                },
                color = Color.White,
            )
            Button(
                onClick = { BluetoothSearchController.refresh() },
                enabled = namePrefix.isNotEmpty() && !state.searching,
            ) { Text(localized("bluetooth_search_refresh")) }
        }

        // The list's height is pinned to the largest height the parent allows, so the LazyColumn
        // gets a bounded height to scroll within.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val listHeight = maxHeight
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(listHeight),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by address keeps each row's Compose state attached to the same
                // device when the list reorders.
                items(state.devices, key = { it.address }) { dev ->
                    val mac = dev.address.uppercase()
                    val bonded = dev.bondState == BluetoothDevice.BOND_BONDED
                    val online = state.onlineAddresses.contains(mac)
                    // In registration mode a row is clickable only if the device is online or
                    // bonded. In manual mode every row is clickable.
                    val rowEnabled = !isDeviceMenuSearch || online || bonded
                    // Registration mode marks only the server-confirmed address. Manual mode also
                    // requires a bond, so an address in selectedAddresses that is no longer bonded
                    // shows as unselected.
                    val isSelected = if (isDeviceMenuSearch) mac == state.serverConfirmedAddress else bonded && state.selectedAddresses.contains(mac)
                    val rowTextColor = if (online) Color(0xFF00C000) else Color.White
                    // This log line runs on every recomposition of the row, not only when the row
                    // first appears.
                    Log.i(
                        "AUTONICA_BT",
                        "BT UI INSTANCE: name=${element.attributes["name"]} isDeviceMenuSearch=$isDeviceMenuSearch mac=$mac online=$online bondState=${dev.bondState} rowEnabled=$rowEnabled"
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF303030))
                            .border(1.dp, if (isSelected) Color.White else Color(0xFF606060))
                            .clickable(enabled = rowEnabled) {
                                Log.i(
                                    "AUTONICA_BT",
                                    "ROW CLICK: mac=$mac name=${dev.name} bondState=${dev.bondState} route=${if (isDeviceMenuSearch) "registration" else "manual"}"
                                )
                                if (isDeviceMenuSearch) {
                                    BluetoothSearchController.selectRegistrationCandidate(mac)
                                } else {
                                    BluetoothSearchController.toggleSelection(mac)
                                }
                            }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = dev.name, color = rowTextColor)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = mac + if (bonded) "   " + localized("bluetooth_search_bonded") else "",
                                    modifier = Modifier.alignBy(FirstBaseline),
                                    color = rowTextColor,
                                )
                                // The box keeps a fixed size whether or not the mark is shown, so
                                // rows do not shift on selection. It is wider in registration mode
                                // to fit a text label instead of a mark.
                                Box(
                                    modifier = Modifier
                                        .size(width = if (isDeviceMenuSearch) 80.dp else 32.dp, height = 22.dp)
                                        .alignBy(FirstBaseline),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (isSelected) Text(
                                        localized(
                                            if (isDeviceMenuSearch) {
                                                "bluetooth_search_selected_label"
                                            } else {
                                                "bluetooth_search_selected_mark"
                                            },
                                        ),
                                        color = rowTextColor,
                                        fontSize = if (isDeviceMenuSearch) 16.sp else 24.sp,
                                    )
                                }
                            }
                        }
                        if (isDeviceMenuSearch) {
                            // Identify is enabled only on the row whose address equals
                            // confirmedCurrentAddress.
                            Button(
                                onClick = { BluetoothSearchController.sendRegistrationIdentify(identifyCommand) },
                                enabled = mac == state.confirmedCurrentAddress,
                            ) {
                                Text(localized("bluetooth_search_identify"))
                            }
                        } else {
                            // Removal is offered only for bonded devices that are not currently
                            // online.
                            Button(
                                onClick = { BluetoothSearchController.removePairing(mac) },
                                enabled = bonded && !online,
                            ) {
                                Text(localized("scan_remove"))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Looks up a translated string and substitutes tokens in it. For example, with a template "Devices
 * named {device}" and the pair "{device}" to "Car", the result is "Devices named Car".
 */
internal fun localized(key: String, vararg replacements: Pair<String, String>): String {
    var text = LanguageManager.get(key)
    // Pairs are applied in order, and each pair replaces every occurrence of its token. A later
    // token can therefore also match text inserted by an earlier pair.
    replacements.forEach { (token, value) ->
        text = text.replace(token, value)
    }
    return text
}
