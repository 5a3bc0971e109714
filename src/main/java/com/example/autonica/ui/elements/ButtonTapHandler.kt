/*
 * Turns pointer gestures on one configured button into commands, page navigation, warning windows
 * and state changes across the app's singleton managers. A double tap and a long press each send
 * their own command and may navigate. A short tap is suppressed after a long press. An inactive
 * button only shows its warning window. An active button is routed first through a chain of named
 * clickAction workflows, such as registration, dealer, owner authorization and device creation,
 * each of which returns once handled. If no clickAction matches, the tap goes on to order lists,
 * tablet or firmware updates, and finally toggle, radio or plain command sending by buttonType.
 * Most validation failures end by opening a warning window identified by a string key rather than
 * throwing.
 */
package com.example.autonica.ui.elements

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Patterns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.autonica.ModeNavigationHost
import com.example.autonica.NavigationTimingTracker
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.owner.OwnerAuthorizationState
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.protocol.CommandTransactionManager
import com.example.autonica.protocol.FlashManager
import com.example.autonica.protocol.ModeManager
import com.example.autonica.protocol.ProtocolSettingsManager
import com.example.autonica.registration.DeviceRegistrationEmailVerification
import com.example.autonica.ui.UiSelectionState
import com.example.autonica.ui.WarningWindowManager
import com.example.autonica.update.FirmwareUpdateManager
import com.example.autonica.update.FirmwareVersionSelectionStore
import com.example.autonica.update.UpdateFileManager
import com.example.autonica.update.UpdateFileSettingsManager
import com.example.autonica.update.UpdateManager
import com.example.autonica.update.UpdateTargetStore
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gesture handler for one configured button. It covers double tap, long press, hold through
 * buttonPressHandler, and taps dispatched first by clickAction and then by buttonType.
 */
internal class ButtonTapHandler(
    private val doubleClickPage: String?,
    private val doubleClickCommandText: String?,
    private val warningWindow: String?,
    private val clickPage: String?,
    private val clickAction: String?,
    private val uiGroup: String,
    private val uiValue: String,
    private val element: XmlElement,
    private val clickCommandText: String,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val childIndicators: List<XmlElement>,
    private val orderFile: String,
    private val isTabletUpdateButton: Boolean,
    private val apkInstallPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val launchApkInstallerWithBlocking: (Uri) -> Boolean,
    private val isUpdateButton: Boolean,
    private val buttonType: String?,
    private val states: List<XmlElement>,
    private val safeStateIndex: Int,
    private val oscTarget: String,
    private val radioSelectedStateIndex: Int,
    private val controllerState: Boolean,
    private val group: String,
    private val radioSelectedKey: String,
    private val radioToggle: Boolean,
    private val navigateFromShortClick: (String) -> Unit,
    private val workingBluetoothName: String?,
    private val workingDeviceType: String?,
    private val longPressTriggered: MutableState<Boolean>,
    private val isActive: MutableState<Boolean>,
    private val showOrderList: MutableState<Boolean>,
    private val bluetoothState: State<BluetoothUiState.State>,
    private val currentStateIndex: MutableState<Int>,
    private val onNavigate: (String) -> Unit,
    private val longClickCommandText: String,
    private val longClickPage: String?,
    private val activeBorderWidth: Float,
    private val holdCommandText: String,
    private val normalBorder: ButtonBorderData,
    private val borderWidth: MutableState<Float>,
    private val isHeld: MutableState<Boolean>,
    private val holdPeriod: Long,
    private val resetCounter: MutableLongState
) : PointerInputEventHandler {
    // Compose calls this inside the pointer input scope. A single detectTapGestures call registers
    // all four callbacks, so press tracking, long press, double tap and tap share one gesture
    // detector and the mutable states passed into the constructor.
    override suspend fun PointerInputScope.invoke() {
        // Double taps are only detected when there is a page or command to handle them.
        detectTapGestures(onDoubleTap = if (doubleClickPage != null || !doubleClickCommandText.isNullOrBlank()) {
                    { _ ->
                        if (isActive.value) {
                            // The command is sent before any navigation, so it goes out while the
                            // current page is still shown. Taps on an inactive button are ignored
                            // entirely for double taps.
                            ButtonCommandDispatcher.send(doubleClickCommandText)
                            if (doubleClickPage != null) onNavigate(doubleClickPage)
                        }
                    }
                }
                else null,
            onLongPress = { _ ->
                longPressTriggered.value = true
                if (!isActive.value) return@detectTapGestures
                ButtonCommandDispatcher.send(longClickCommandText)
                if (longClickPage != null) {
                    // The update file and Bluetooth name from this element are recorded before
                    // navigating, so the long-press page opens with that target already selected.
                    // onLongPress sets longPressTriggered before the active check, so even an
                    // inactive long press still suppresses the following onTap.
                    UpdateTargetStore.select(
                        updateFile = element.attributes["updateFile"],
                        bluetoothName = element.attributes["bluetoothName"]
                    )
                    onNavigate(longClickPage)
                }
            },
            onPress = { offset -> buttonPressHandler(offset, activeBorderWidth, holdCommandText, normalBorder, longPressTriggered, isActive, borderWidth, isHeld, holdPeriod, resetCounter) },
            onTap = { _ ->
                if (longPressTriggered.value) return@detectTapGestures
                if (!isActive.value) {
                    // A warning key that is blank or exactly "0" counts as no warning. For
                    // example, " 0 " trims to "0" and opens nothing.
                    warningWindow?.trim()?.takeIf { it.isNotEmpty() && it != "0" }?.let {
                        WarningWindowManager.open(it)
                    }
                    return@detectTapGestures
                }
                clickPage?.let(NavigationTimingTracker::click)
                if (clickAction.equals("toggleUiSelection", ignoreCase = true)) {
                    // Switches the UI group between uiValue and the element's uiAlternateValue. A
                    // missing alternate becomes an empty string rather than null.
                    UiSelectionState.toggle(
                        group = uiGroup,
                        firstValue = uiValue,
                        secondValue = element.attributes["uiAlternateValue"].orEmpty().trim()
                    )
                    return@detectTapGestures
                }
                if (clickAction.equals("userTableSavePrompt", ignoreCase = true)) {
                    // The table target is trimmed and defaults to empty when the attribute is
                    // missing, so the save request always receives a non-null key.
                    UserTableInteractionManager.requestSave(
                        element.attributes["tableTarget"].orEmpty().trim()
                    )
                    return@detectTapGestures
                }
                if (clickAction.equals("registrationIdentify", ignoreCase = true)) {
                    // For this action, clickCommandText goes to the search controller's identify
                    // routine rather than through ButtonCommandDispatcher.
                    BluetoothSearchController.sendRegistrationIdentify(clickCommandText)
                    return@detectTapGestures
                }
                if (clickAction.equals("flashClearConfirm", ignoreCase = true)) {
                    // The confirm command is sent first and the warning window closes afterwards,
                    // whatever the send returns.
                    ButtonCommandDispatcher.send(clickCommandText)
                    WarningWindowManager.close()
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceCreateConfirm", ignoreCase = true)) {
                    BluetoothSearchController.confirmDeviceCreate()
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceMacUpdateConfirm", ignoreCase = true)) {
                    BluetoothSearchController.confirmDeviceMacUpdate()
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceDatabaseChangeCancel", ignoreCase = true)) {
                    BluetoothSearchController.cancelDatabaseAction()
                    return@detectTapGestures
                }
                if (clickAction.equals("uidRetry", ignoreCase = true)) {
                    // The window closes only when the retry is actually started. Otherwise it
                    // stays open for the user to try again.
                    if (AutonicaBluetoothProtocol.retryUidAfterFailure()) WarningWindowManager.close()
                    return@detectTapGestures
                }
                if (clickAction.equals("registrationEmailCodeRequest", ignoreCase = true)) {
                    // Checks run in order: registration UID available, email present, email format
                    // valid. Only the first failing check opens its warning, and only after all
                    // three pass is the request launched off the gesture thread.
                    if (BluetoothSearchController.currentDealerRegistrationUid() == null) {
                        WarningWindowManager.open("dealer_registration_unavailable")
                        return@detectTapGestures
                    }
                    val email = TextInputValues.get("registration_email").orEmpty().trim()
                    if (email.isEmpty()) {
                        WarningWindowManager.open("owner_authorization_email_required")
                        return@detectTapGestures
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        WarningWindowManager.open("owner_authorization_invalid_email")
                        return@detectTapGestures
                    }
                    // The network-style request runs in coroutineScope so the tap callback returns
                    // immediately instead of suspending the gesture detector.
                    coroutineScope.launch { requestEmailCode(email) }
                    return@detectTapGestures
                }
                if (clickAction.equals("registrationEmailCodeVerify", ignoreCase = true)) {
                    val uid = BluetoothSearchController.currentDealerRegistrationUid()
                    if (uid == null) {
                        WarningWindowManager.open("dealer_registration_unavailable")
                        return@detectTapGestures
                    }
                    // If the current UID is already verified, the user is sent straight to the
                    // confirmation window and no second verification runs.
                    if (BluetoothSearchController.hasDealerVerificationForCurrentUid()) {
                        WarningWindowManager.open("dealer_registration_confirm")
                        return@detectTapGestures
                    }
                    val email = TextInputValues.get("registration_email").orEmpty().trim()
                    val code = TextInputValues.get("registration_code").orEmpty().trim()
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        WarningWindowManager.open("owner_authorization_invalid_email")
                        return@detectTapGestures
                    }
                    // The code must be exactly four ASCII digits. "0123" passes, while "123",
                    // "12345" or "12a4" open the format warning.
                    if (!code.matches(Regex("^[0-9]{4}$"))) {
                        WarningWindowManager.open("owner_authorization_invalid_code_format")
                        return@detectTapGestures
                    }
                    coroutineScope.launch { verifyRegistrationEmailCode(email, code, uid) }
                    return@detectTapGestures
                }
                if (clickAction.equals("dealerRegisterConfirm", ignoreCase = true)) {
                    // All four dealer fields are read from the shared text input store and
                    // trimmed. Missing fields are passed as empty strings, and validating them is
                    // left to the controller.
                    BluetoothSearchController.confirmDealerRegistration(
                        company = TextInputValues.get("dealer_company").orEmpty().trim(),
                        contactName = TextInputValues.get("dealer_contact_name").orEmpty().trim(),
                        phone = TextInputValues.get("dealer_phone").orEmpty().trim(),
                        contactInfo = TextInputValues.get("dealer_contact_info").orEmpty().trim()
                    )
                    return@detectTapGestures
                }
                if (clickAction.equals("dealerRegistrationCancel", ignoreCase = true)) {
                    BluetoothSearchController.cancelDealerMutation()
                    return@detectTapGestures
                }
                if (clickAction.equals("dealerFlashWriteConfirm", ignoreCase = true)) {
                    BluetoothSearchController.confirmDealerFlashWrite()
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceRegistrationEmailCodeRequest", ignoreCase = true)) {
                    // One format check covers both cases, because an empty string never matches
                    // the email pattern. The warning key is then picked by emptiness: "" gives the
                    // required-email warning and "a@b" gives the invalid-email one.
                    val email = TextInputValues.get("owner_email").orEmpty().trim()
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        WarningWindowManager.open(
                            if (email.isEmpty()) "owner_authorization_email_required"
                            else "owner_authorization_invalid_email"
                        )
                        return@detectTapGestures
                    }
                    val uid = BluetoothSearchController.currentConfirmedRegistrationUid()
                    // The UID and email are recorded before the request starts, so the verify step
                    // can later compare requestedEmail with the field's current value. The code
                    // field is cleared and deactivated until a new code is expected.
                    DeviceRegistrationEmailVerification.beginCodeRequest(uid, email)
                    TextInputValues.set("owner_authorization_code", "")
                    TextInputValues.setActive("owner_authorization_code", false)
                    coroutineScope.launch { sendEmailCodeRequest(email, uid) }
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceRegistrationEmailCodeVerify", ignoreCase = true)) {
                    val email = TextInputValues.get("owner_email").orEmpty().trim()
                    val code = TextInputValues.get("owner_authorization_code").orEmpty().trim()
                    val uid = BluetoothSearchController.currentConfirmedRegistrationUid()
                    // The branches are tried in order. Format errors show a warning but leave the
                    // request state untouched.
                    when {
                        !Patterns.EMAIL_ADDRESS.matcher(email).matches() ->
                            WarningWindowManager.open("owner_authorization_invalid_email")
                        !code.matches(Regex("^[0-9]{4}$")) ->
                            WarningWindowManager.open("owner_authorization_invalid_code_format")
                        // This branch also runs if the email was edited after the code was
                        // requested, or if beginVerification refuses. It resets the request state,
                        // clears the code field and asks the user to start over. Only when every
                        // check passes is uid non-null for the launched verification.
                        uid == null || DeviceRegistrationEmailVerification.state.value.requestedEmail != email ||
                            !DeviceRegistrationEmailVerification.beginVerification() -> {
                            DeviceRegistrationEmailVerification.reset()
                            TextInputValues.set("owner_authorization_code", "")
                            TextInputValues.setActive("owner_authorization_code", false)
                            WarningWindowManager.open("owner_authorization_restart_required")
                        }
                        else -> coroutineScope.launch { verifyDeviceEmailCode(email, code, uid) }
                    }
                    return@detectTapGestures
                }
                if (clickAction.equals("ownerAuthorizationCodeRequest", ignoreCase = true)) {
                    val email = TextInputValues.get("owner_email").orEmpty().trim()
                    if (email.isEmpty()) {
                        WarningWindowManager.open("owner_authorization_email_required")
                        return@detectTapGestures
                    }
                    // Stored owner authorization and owner input fields are cleared before
                    // resending, so no earlier code or state survives into the new request.
                    OwnerAuthorizationState.clear()
                    clearOwnerInputValues()
                    coroutineScope.launch { resendEmailCode(email) }
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceRegistrationAction", ignoreCase = true)) {
                    return@detectTapGestures
                }
                if (clickAction.equals("ownerAuthorize", ignoreCase = true)) {
                    val email = TextInputValues.get("owner_email").orEmpty().trim()
                    if (email.isEmpty()) {
                        WarningWindowManager.open("owner_authorization_email_required")
                        return@detectTapGestures
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        WarningWindowManager.open("owner_authorization_invalid_email")
                        return@detectTapGestures
                    }
                    // The validated email is saved in the context-backed owner state and written
                    // back to the field in trimmed form. It is also written to device flash as
                    // UTF-8 bytes under the OWNER object type.
                    OwnerAuthorizationState.saveEmail(context, email)
                    TextInputValues.set("owner_email", email)
                    FlashManager.write(FlashManager.ObjectType.OWNER, email.toByteArray(Charsets.UTF_8)) { result -> }
                    return@detectTapGestures
                }
                if (clickAction.equals("deviceRegister", ignoreCase = true)) {
                    // Registration needs a live classic Bluetooth connection and a non-blank
                    // current address. Both failures share the same not-connected warning.
                    if (BluetoothClassicManager.state != BluetoothClassicManager.State.CONNECTED) {
                        WarningWindowManager.open("device_registration_not_connected")
                        return@detectTapGestures
                    }
                    val address = BluetoothClassicManager.getCurrentAddress()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    if (address == null) {
                        WarningWindowManager.open("device_registration_not_connected")
                        return@detectTapGestures
                    }
                    coroutineScope.launch { registerDevice(address) }
                    return@detectTapGestures
                }
                // An order indicator opens the order list when an order file is configured.
                val isOrderButton = childIndicators.any {
                    val inputRole = it.attributes["input"]?.trim()
                    inputRole.equals("order", ignoreCase = true)
                }
                if (isOrderButton && orderFile.isNotEmpty()) {
                    showOrderList.value = true
                    return@detectTapGestures
                }
                if (isTabletUpdateButton) {
                    val appPath = UpdateFileSettingsManager.getAppServerPath()
                    if (appPath != null && UpdateFileManager.exists(appPath)) {
                        val apkUri = UpdateFileManager.prepareApkInstallUri(appPath)
                        if (apkUri == null) {
                            WarningWindowManager.open("tablet_update_error")
                            return@detectTapGestures
                        }
                        // When the APK is present but offers no newer update, the tap does nothing
                        // and shows no warning.
                        if (!UpdateFileManager.isApkUpdateAvailable(appPath)) return@detectTapGestures
                        // Without permission to install packages, the system settings screen for
                        // this package is opened and the tap ends. Installing needs another tap
                        // once permission is granted.
                        if (!context.packageManager.canRequestPackageInstalls()) {
                            try {
                                apkInstallPermissionLauncher.launch(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            } catch (exception: Exception) {
                                WarningWindowManager.open("tablet_update_error")
                            }
                            return@detectTapGestures
                        }
                        // The installer launcher reports failure through its Boolean result, and
                        // that failure becomes a tablet update error.
                        if (!launchApkInstallerWithBlocking(apkUri)) {
                            WarningWindowManager.open("tablet_update_error")
                        }
                    } else {
                        WarningWindowManager.open("update_file_not_available")
                    }
                    return@detectTapGestures
                }
                if (isUpdateButton) {
                    if (bluetoothState.value != BluetoothUiState.State.CONNECTED) {
                        WarningWindowManager.open("external_update_not_connected")
                        return@detectTapGestures
                    }
                    // The device type comes from the update target chosen on a long press if there
                    // is one, otherwise from the connected firmware.
                    val deviceType = UpdateTargetStore.getUpdateFile() ?: UpdateManager.getConnectedFirmwareDeviceType()
                    if (deviceType == null) {
                        WarningWindowManager.open("update_file_not_available")
                        return@detectTapGestures
                    }
                    val firmwareVersions = UpdateManager.getFirmwareVersions(deviceType)
                    if (firmwareVersions.isEmpty()) {
                        WarningWindowManager.open("update_file_not_available")
                        return@detectTapGestures
                    }
                    // A version chosen earlier for this device type wins. Otherwise the first
                    // listed version is used, and any missing version, file or empty byte array
                    // gives the same not-available warning.
                    val selectedVersion = FirmwareVersionSelectionStore.selectedVersion(deviceType)
                        ?: firmwareVersions.firstOrNull()?.version
                    val firmwareVersion = selectedVersion?.let {
                        UpdateManager.getFirmwareVersion(deviceType, it)
                    }
                    val firmwareBytes = firmwareVersion?.let(UpdateManager::readFirmware)
                    if (firmwareBytes == null || firmwareBytes.isEmpty()) {
                        WarningWindowManager.open("update_file_not_available")
                        return@detectTapGestures
                    }
                    // firmwareVersion is non-null here, because firmwareBytes could only be
                    // non-null if it was. If prepare fails, the tap stops without sending
                    // anything.
                    if (!FirmwareUpdateManager.prepare(
                            data = firmwareBytes,
                            deviceType = deviceType,
                            version = firmwareVersion!!.version
                        )
                    ) {
                        return@detectTapGestures
                    }
                }
                if (buttonType == "toggle") {
                    if (states.isNotEmpty()) {
                        // Advances cyclically from safeStateIndex. With 3 states and index 2, the
                        // next index is (2 + 1) % 3 = 0.
                        val nextIndex = (safeStateIndex + 1) % states.size
                        currentStateIndex.value = nextIndex
                        // oscDisplay is parsed strictly after trimming and lowercasing, so "True "
                        // becomes true while "yes" gives null and leaves the oscilloscope display
                        // unchanged.
                        val oscDisplay = states[nextIndex].attributes["oscDisplay"]
                        val displayTarget = oscDisplay
                            ?.trim()
                            ?.lowercase()
                            ?.toBooleanStrictOrNull()
                        if (oscTarget.isNotEmpty() && displayTarget != null) {
                            OscilloscopeDisplayState.set(oscTarget, displayTarget)
                        }
                        ButtonCommandDispatcher.send(states[nextIndex].attributes["command"])
                    }
                }
                else if (buttonType == "radio") {
                    if (states.isNotEmpty()) {
                        // The configured index is clamped into range. With 3 states, an index of 5
                        // becomes 2 and -1 becomes 0.
                        val selectedIndex = radioSelectedStateIndex.coerceIn(0, states.lastIndex)
                        // A controller-state radio with no UI group only sends the selected
                        // state's command, changing neither local state nor group state.
                        if (controllerState && uiGroup.isEmpty()) {
                            ButtonCommandDispatcher.send(states[selectedIndex].attributes["command"])
                            return@detectTapGestures
                        }
                        // The button counts as already selected when its key is the one the group
                        // registry currently holds.
                        val groupAlreadyUsesButton = group.isNotEmpty() &&
                            radioSelectedKey.isNotEmpty() &&
                            RadioGroupRegistry.state(group).value == radioSelectedKey
                        // Tapping an already selected toggleable radio deselects it: the group is
                        // cleared, the button returns to state 0, and state 0's command is sent.
                        if (radioToggle && uiGroup.isEmpty() && groupAlreadyUsesButton) {
                            currentStateIndex.value = 0
                            RadioGroupRegistry.clear(group)
                            ButtonCommandDispatcher.send(states[0].attributes["command"])
                            return@detectTapGestures
                        }
                        currentStateIndex.value = selectedIndex
                        if (uiGroup.isNotEmpty() && uiValue.isNotEmpty()) {
                            UiSelectionState.select(uiGroup, uiValue)
                            states[selectedIndex].attributes["command"]?.trim()
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { radioCommand ->
                                    val parsed = ButtonCommandDispatcher.parse(radioCommand)
                                    // The first command byte is masked to 0..255 so a signed byte
                                    // such as -1 compares as 255 against the working mode code.
                                    val radioModeByte = parsed?.bytes?.firstOrNull()?.toInt()?.and(0xFF)
                                    val commandSettings = ProtocolSettingsManager.settings.value
                                    val radioWorkingMode = commandSettings.modeSet?.let {
                                        CommandManager.getCommand(it)
                                    }
                                    // A command whose first byte equals the configured working
                                    // mode code is not sent here. It is registered as the expected
                                    // mode together with clickPage, and ModeManager handles it.
                                    // Any other command is sent directly.
                                    if (radioWorkingMode != null && radioModeByte == radioWorkingMode) {
                                        ModeManager.setExpectedMode(parsed!!.bytes, clickPage)
                                    } else {
                                        ButtonCommandDispatcher.send(radioCommand)
                                    }
                                }
                        } else {
                            // Outside UI groups, the selection is recorded in the radio group
                            // registry before the command is sent, so other buttons in the group
                            // can see the change.
                            if (group.isNotEmpty() && radioSelectedKey.isNotEmpty()) {
                                RadioGroupRegistry.select(group, radioSelectedKey)
                            }
                            ButtonCommandDispatcher.send(states[selectedIndex].attributes["command"])
                        }
                    }
                }
                else {
                    // When the click text doesn't parse as a command, the tap navigates to
                    // clickPage. Only if there is no page does it open the warning window. let
                    // returns Unit, which is non-null, so the elvis operator never opens a warning
                    // when a page exists.
                    val clickCommand = ButtonCommandDispatcher.parse(clickCommandText)
                    if (clickCommand == null) {
                        clickPage?.let(navigateFromShortClick) ?: warningWindow?.trim()
                            ?.takeIf { it.isNotEmpty() && it != "0" }
                            ?.let(WarningWindowManager::open)
                        return@detectTapGestures
                    }
                    val transportCommand = clickCommand.bytes
                    // The opcode is the first transport byte masked to 0..255. An empty command
                    // gives null, which never equals a working mode code.
                    val commandCode = transportCommand.firstOrNull()?.toInt()?.and(0xFF)
                    val settings = ProtocolSettingsManager.settings.value
                    val workingModeCode = settings.modeSet?.let { CommandManager.getCommand(it) }
                    if (isUpdateButton) {
                        // For update buttons, the start command goes through the dispatcher, and
                        // FirmwareUpdateManager hears whether it was sent. The page is opened only
                        // on success.
                        if (ButtonCommandDispatcher.send(clickCommandText)) {
                            FirmwareUpdateManager.onStartCommandSent()
                            clickPage?.let(navigateFromShortClick)
                        } else {
                            FirmwareUpdateManager.onStartCommandFailed()
                        }
                        return@detectTapGestures
                    }
                    // A working mode command with a page records the working device, if a name is
                    // configured, and navigates through the host with the expected mode. Without a
                    // page it only sets the expected mode.
                    if (workingModeCode != null && commandCode == workingModeCode) {
                        if (clickPage != null) {
                            workingBluetoothName?.let { deviceName ->
                                WorkingDeviceSelectionState.select(deviceName, workingDeviceType)
                            }
                            (context as ModeNavigationHost).navigateToWithExpectedMode(clickPage, transportCommand)
                        } else {
                            ModeManager.setExpectedMode(transportCommand, null)
                        }
                    }
                    else {
                        // Any other command goes through the transaction manager, followed by
                        // navigation to clickPage if there is one.
                        CommandTransactionManager.send(transportCommand)
                        clickPage?.let(navigateFromShortClick)
                    }
                    // Every path in this default branch returns, so the trailing warning and
                    // navigation code only runs for toggle and radio buttons.
                    return@detectTapGestures
                }
                warningWindow?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
                    ?.let(WarningWindowManager::open)
                if (clickPage != null && buttonType != "momentary") navigateFromShortClick(clickPage)
            }
        )
    }
}
