/*
 * Renders one XML-described button as a Compose element. It reads attributes from the element and
 * from its current "state" child, then works out the image or text, the colors, the border and the
 * touch area. It draws these as layered boxes. The visual state index and the active flag live in
 * remembered State holders. Several LaunchedEffects update those holders from shared UI selection
 * groups, the radio group registry, incoming dispatcher commands and registration email
 * verification. The same holders are passed to ButtonTapHandler, so touch handling can change them
 * too. An APK installer flow keeps an "installing" notice open until the user comes back from the
 * system installer. Private helpers at the end parse comma- or space-separated style strings and
 * load order-number lists.
 */
package com.example.autonica.ui.elements

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.autonica.ComposeTimingTracker
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.language.LanguageManager
import com.example.autonica.protocol.ModeManager
import com.example.autonica.protocol.ProtocolSettingsManager
import com.example.autonica.registration.DeviceRegistrationEmailVerification
import com.example.autonica.resources.ImageCache
import com.example.autonica.resources.ResourceManager
import com.example.autonica.ui.LocalXmlCurrentElementHeight
import com.example.autonica.ui.LocalXmlCurrentElementWidth
import com.example.autonica.ui.UiSelectionState
import com.example.autonica.ui.WarningWindowManager
import com.example.autonica.update.UpdateFileManager
import com.example.autonica.update.UpdateFileSettingsManager
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Opens the system package installer with an ACTION_VIEW intent typed as an APK archive. Returns
 * true when startActivity did not throw and false on any exception, so the caller can undo its
 * "installing" notice.
 */
private fun launchApkInstaller(context: Context, apkUri: Uri): Boolean {
    val packageArchiveMime = "application/vnd.android.package-archive"
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkUri, packageArchiveMime)
        .apply {
            // The URI is also put in clipData, and FLAG_GRANT_READ_URI_PERMISSION is added, so the
            // receiving installer gets read access to the content URI.
            clipData = ClipData.newRawUri("Autonica update", apkUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    return try {
        context.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Blanks the four owner detail inputs. It runs when a registration-action button leaves
 * composition (see the DisposableEffect below). The owner_email and owner_authorization_code
 * inputs are not touched here.
 */
internal fun clearOwnerInputValues() {
    TextInputValues.set("owner_contact_name", "")
    TextInputValues.set("owner_company", "")
    TextInputValues.set("owner_phone", "")
    TextInputValues.set("owner_stamp_text", "")
}

/**
 * Null gives the default. Any other value is trimmed and lowercased and accepted only if it is
 * exactly "true" or "false". For example, " TRUE " gives true, while "yes" or "1" give the
 * default.
 */
private fun parseBool(raw: String?, default: Boolean): Boolean {
    if (raw == null) return default
    val normalized = raw.trim().lowercase()
    return normalized.toBooleanStrictOrNull() ?: default
}

@Composable
fun ButtonElement(
    element: XmlElement,
    modifier: Modifier,
    onNavigate: (String) -> Unit,
) {
    // The token is keyed by name, then id, then "button". It can be null (checked in
    // onGloballyPositioned), and every checkpoint call passes it on as it is.
    val timingToken = ComposeTimingTracker.buttonStart(
        element.attributes["name"] ?: element.attributes["id"] ?: "button",
        element
    )
    // The type defaults to "momentary". In this function only "radio" changes behavior; every
    // other value is just handed to the tap handler.
    val buttonType = element.attributes["type"]?.trim()?.lowercase() ?: "momentary"
    val group = element.attributes["group"]?.trim().orEmpty()
    val toggle = parseBool(element.attributes["toggle"], false)
    val controllerState = parseBool(element.attributes["controllerState"], false)
    val defaultSelected = parseBool(element.attributes["defaultSelected"], false)
    val uiGroup = element.attributes["uiGroup"]?.trim().orEmpty()
    val uiValue = element.attributes["uiValue"]?.trim().orEmpty()
    val uiDefault = parseBool(element.attributes["uiDefault"], false)
    val oscTarget = element.attributes["oscTarget"]?.trim().orEmpty()
    // The "state" children in document order. A child's position in this list is the visual state
    // index used everywhere below.
    val states = remember(element) {
        element.children.filter { it.type == "state" }
    }
    // The "activeState" children. Their own "active" flag can switch the whole button on or off
    // when their command arrives.
    val activeStates = remember(element) {
        element.children.filter { it.type == "activeState" }
    }
    // Parsed once per list, with indexes matching states and activeStates. Entries can be null,
    // and null entries are skipped when matching incoming commands.
    val stateCommands = remember(states) {
        states.map { ButtonCommandDispatcher.parse(it.attributes["command"]) }
    }
    val activeStateCommands = remember(activeStates) {
        activeStates.map { ButtonCommandDispatcher.parse(it.attributes["command"]) }
    }
    // Kept as explicit State objects and not only as delegates, so the same holders can be given
    // to ButtonTapHandler, which writes them from touch input.
    val currentStateIndexState = remember(element) { mutableStateOf(0) }
    var currentStateIndex by currentStateIndexState
    val isActiveState = remember(element) { mutableStateOf(parseBool(element.attributes["active"], true)) }
    var isActive by isActiveState
    // Starts at the first activeState whose "active" flag equals the element's initial active
    // value, or null if none matches. For example, active="false" with children flagged true then
    // false gives index 1.
    var currentActiveStateIndex by remember(element, activeStates) {
        val initialActive = parseBool(element.attributes["active"], true)
        mutableStateOf<Int?>(
            activeStates.indexOfFirst {
                it.attributes["active"]?.trim()?.lowercase()?.toBooleanStrictOrNull() == initialActive
            }.takeIf { it >= 0 }
        )
    }
    // The index is clamped to the list: -1 when there are no states, and index 5 with 3 states
    // gives 2. With no states currentState is null, so effective() reads only element attributes.
    val effectiveStateIndex = if (states.isEmpty()) -1 else currentStateIndex.coerceIn(0, states.lastIndex)
    val currentState = if (effectiveStateIndex >= 0) states[effectiveStateIndex] else null
    val currentActiveState = currentActiveStateIndex?.let { activeStates.getOrNull(it) }
    // For radio buttons, state 1 is the selected look and state 0 the unselected one when there
    // are at least two states; with fewer states both are index 0. radioSelectedKey, the command
    // text of the selected state, is this button's key in RadioGroupRegistry and is empty if that
    // state has no command.
    val radioSelectedStateIndex = if (states.size >= 2) 1 else 0
    val radioSelectedKey = states.getOrNull(radioSelectedStateIndex)?.attributes?.get("command")?.trim().orEmpty()
    // Subscribes to the shared selection only when uiGroup is set. Otherwise a remembered null
    // state is used, so comparisons with uiValue never match.
    val localUiSelection by if (uiGroup.isNotEmpty()) {
        UiSelectionState.state(uiGroup).collectAsState()
    } else {
        remember { mutableStateOf<String?>(null) }
    }

    // Attribute of the current state, falling back to the element itself.
    fun effective(key: String): String? = currentState?.attributes?.get(key) ?: element.attributes[key]

    // Conditions are checked left to right. ensureDefault runs only for buttons with uiGroup,
    // uiValue and uiDefault set, even if the button is not a radio. A radio button with states
    // that is the group's value (ensureDefault returned true, or the group already holds uiValue)
    // then applies its selected state's command.
    LaunchedEffect(uiGroup, uiValue, uiDefault) {
        if (uiGroup.isNotEmpty() && uiValue.isNotEmpty() && uiDefault &&
            (UiSelectionState.ensureDefault(uiGroup, uiValue) || localUiSelection == uiValue) &&
            buttonType == "radio" && states.isNotEmpty()
        ) {
            val stateIndex = radioSelectedStateIndex.coerceIn(0, states.lastIndex)
            val uiStateCommandText = states[stateIndex].attributes["command"]?.trim()
            if (!uiStateCommandText.isNullOrEmpty()) {
                val parsedUiStateCommand = ButtonCommandDispatcher.parse(uiStateCommandText)
                // The first command byte is masked to 0..255, so a byte stored as -102 compares as
                // 154 against the Int code from CommandManager.
                val commandCode = parsedUiStateCommand?.bytes?.firstOrNull()?.toInt()?.and(0xFF)
                val workingModeCode = ProtocolSettingsManager.settings.value.modeSet
                    ?.let { CommandManager.getCommand(it) }
                // If the command equals the protocol's working-mode code, it is only recorded as
                // the expected mode and not sent. Any other command is sent through the
                // dispatcher.
                if (parsedUiStateCommand != null && workingModeCode != null && commandCode == workingModeCode) {
                    ModeManager.setExpectedMode(parsedUiStateCommand.bytes, "")
                } else {
                    ButtonCommandDispatcher.send(uiStateCommandText)
                }
            }
        }
    }

    // Maps the shared UI selection to the visual index: the selected state when the group's value
    // equals this button's uiValue, otherwise state 0. It re-runs on every change of
    // localUiSelection.
    LaunchedEffect(buttonType, uiGroup, uiValue, localUiSelection, states) {
        if (buttonType == "radio" && uiGroup.isNotEmpty() && uiValue.isNotEmpty() && states.isNotEmpty()) {
            currentStateIndex = if (localUiSelection == uiValue) radioSelectedStateIndex else 0
        }
    }

    // Only registry radios (group set, no uiGroup) follow RadioGroupRegistry. Each selected key
    // shows the selected state if it equals this button's key, else state 0. Two buttons sharing a
    // key in one group therefore show selected together.
    LaunchedEffect(buttonType, group, radioSelectedKey, states) {
        if (buttonType != "radio" || uiGroup.isNotEmpty() || group.isEmpty() || states.isEmpty()) {
            return@LaunchedEffect
        }
        RadioGroupRegistry.state(group).collectLatest { selectedKey ->
            currentStateIndex = if (selectedKey == radioSelectedKey) radioSelectedStateIndex else 0
        }
    }

    // A defaultSelected radio shows its selected state at start. For registry groups it also
    // publishes its key, which moves the other members of the group to state 0 through the
    // collector above.
    LaunchedEffect(buttonType, group, defaultSelected, radioSelectedKey, radioSelectedStateIndex, states) {
        if (buttonType == "radio" && defaultSelected && states.isNotEmpty()) {
            currentStateIndex = radioSelectedStateIndex
            if (uiGroup.isEmpty() && group.isNotEmpty() && radioSelectedKey.isNotEmpty()) {
                RadioGroupRegistry.select(group, radioSelectedKey)
            }
        }
    }

    // Incoming commands are matched by prefix against both lists independently, so one message
    // can change the active state and the visual state together. With duplicate commands the first
    // match wins.
    LaunchedEffect(states, activeStates, stateCommands, activeStateCommands, buttonType, group, radioSelectedKey) {
        // For example, if an activeState and a state both carry the command "A1", receiving "A1"
        // sets currentActiveStateIndex and currentStateIndex in the same pass.
        ButtonCommandDispatcher.incoming.collectLatest { incomingCommand ->
            val activeIndex = activeStateCommands.indexOfFirst {
                it != null && it.matches(incomingCommand)
            }
            if (activeIndex >= 0) {
                currentActiveStateIndex = activeIndex
                // isActive changes only when the matched activeState has a valid true/false
                // "active" attribute. Otherwise only the index moves, which still changes which
                // warningWindow is used.
                activeStates[activeIndex].attributes["active"]?.trim()?.lowercase()?.toBooleanStrictOrNull()
                    ?.let { isActive = it }
            }
            val stateIndex = stateCommands.indexOfFirst {
                it != null && it.matches(incomingCommand)
            }
            if (stateIndex >= 0) {
                currentStateIndex = stateIndex
                // When an incoming command selects a radio's selected state, the key is also
                // published to the registry, so the other buttons in the group fall back to state
                // 0.
                if (buttonType == "radio" && stateIndex == radioSelectedStateIndex &&
                    group.isNotEmpty() && radioSelectedKey.isNotEmpty()
                ) {
                    RadioGroupRegistry.select(group, radioSelectedKey)
                }
            }
        }
    }

    val btState = parseBool(element.attributes["btState"], false)
    val bluetoothUiStateValue = BluetoothUiState.state.collectAsState()
    val bluetoothUiState by bluetoothUiStateValue
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_STATE_AND_EFFECT_SETUP")
    // With btState set, the image follows the connection state. Each Bluetooth image falls back to
    // the state or element "image". CONNECTING first tries its own image, then the disconnected
    // one.
    val imagePath = if (btState) {
        when (bluetoothUiState) {
            BluetoothUiState.State.DISCONNECTED ->
                element.attributes["btDisconnectedImage"]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: effective("image")?.trim()
                    ?: ""
            BluetoothUiState.State.CONNECTING ->
                element.attributes["btConnectingImage"]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: element.attributes["btDisconnectedImage"]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: effective("image")?.trim()
                    ?: ""
            BluetoothUiState.State.CONNECTED ->
                element.attributes["btConnectedImage"]?.trim()?.takeIf { it.isNotEmpty() }
                    ?: effective("image")?.trim()
                    ?: ""
        }
    } else {
        effective("image")?.trim().orEmpty()
    }
    val imageScale = effective("imageScale")?.trim()?.lowercase() ?: "fit"
    // Any imageScale other than "crop" or "stretch", including a missing one, uses Fit.
    val contentScale = when (imageScale) {
        "crop" -> ContentScale.Crop
        "stretch" -> ContentScale.FillBounds
        else -> ContentScale.Fit
    }
    // Turns a percent into a factor: "120%" gives 1.2. Zero, negative or unparseable values give
    // 1, meaning no scaling. The factor is used only while the button is held and active.
    val holdImageScale = effective("holdImageScale")?.trim()?.removeSuffix("%")?.toFloatOrNull()
        ?.let { it / 100f }
        ?.takeIf { it > 0f }
        ?: 1f
    // Opacity is a percent clamped to 0..100: "150" gives 1.0, "-5" gives 0, and a missing value
    // gives 1.0.
    val imageOpacity = (effective("opacity")?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 100f)
        .coerceIn(0f, 100f) / 100f
    // peek supplies an already cached bitmap so the first frame can show it without waiting.
    // produceState then runs load for the path and stores the result; an empty path yields null.
    val preloadedImage = if (imagePath.isEmpty()) null else ImageCache.peek(imagePath)
    val imageBitmap by produceState<ImageBitmap?>(initialValue = preloadedImage, imagePath) {
        value = if (imagePath.isEmpty()) null else ImageCache.load(imagePath)
    }

    // A zero-saturation matrix. It draws the image in grayscale while the button is inactive.
    val grayscaleFilter = remember {
        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
    }
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_IMAGE_STATE_SETUP")
    // Default text spec, in order: text key, font, size as a percent of height, color, opacity,
    // horizontal and vertical alignment, and wrap mode.
    val textStyle = parseButtonTextStyle(effective("text") ?: "0,Roboto,40%,#FFFFFF,100,center,center,word")
    // Extra line spacing as a percent of the font size, clamped to -90..500. For example, 50 gives
    // a lineHeight of 1.5 × fontSize.
    val lineSpacing = effective("lineSpacing")?.trim()?.removeSuffix("%")?.toFloatOrNull()
        ?.coerceIn(-90f, 500f)
        ?: 0f
    val indicators = remember(element) {
        element.children.filter { it.type == "indicator" }
    }
    val orderFile = effective("orderFile")?.trim().orEmpty()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A two-flag handshake kept with rememberSaveable, so it survives activity recreation while
    // the installer is in front. "Awaiting" is set before launch, and "left app" marks that a
    // pause followed.
    var apkInstallerAwaitingReturn by rememberSaveable { mutableStateOf(false) }
    var apkInstallerLeftApp by rememberSaveable { mutableStateOf(false) }

    // Closes the "installing" notice once the user comes back from the system installer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // The resume branch closes the notice only after a pause has been seen. A
                    // resume that happens without leaving the app therefore does not close the
                    // notice early.
                    if (apkInstallerAwaitingReturn) {
                        apkInstallerLeftApp = true
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (apkInstallerAwaitingReturn && apkInstallerLeftApp) {
                        apkInstallerAwaitingReturn = false
                        apkInstallerLeftApp = false
                        WarningWindowManager.close("tablet_update_installing")
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Opens the notice whenever the awaiting flag is true when this effect starts, including when
    // the flag was restored after recreation.
    LaunchedEffect(apkInstallerAwaitingReturn) {
        if (apkInstallerAwaitingReturn) {
            WarningWindowManager.open("tablet_update_installing")
        }
    }

    // Both flags are set before startActivity, so the pause caused by the installer is counted. If
    // the launch fails, the flags are reset and the notice is closed. Returns whether the launch
    // succeeded.
    val launchApkUpdate: (Uri) -> Boolean = { apkUri ->
        apkInstallerLeftApp = false
        apkInstallerAwaitingReturn = true
        WarningWindowManager.open("tablet_update_installing")
        val launched = launchApkInstaller(context, apkUri)
        if (!launched) {
            apkInstallerAwaitingReturn = false
            apkInstallerLeftApp = false
            WarningWindowManager.close("tablet_update_installing")
        }
        launched
    }

    // Runs for any result of the launched activity. It re-checks whether package installs may be
    // requested and does nothing if they may not. If the configured update file exists and holds
    // an APK update, it prepares a URI and launches it. A null URI or failed launch opens
    // tablet_update_error; a missing file opens update_file_not_available.
    val updateLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        if (context.packageManager.canRequestPackageInstalls()) {
            val fileName = UpdateFileSettingsManager.getAppServerPath()
            if (fileName != null && UpdateFileManager.exists(fileName)) {
                if (UpdateFileManager.isApkUpdateAvailable(fileName)) {
                    val apkUri = UpdateFileManager.prepareApkInstallUri(fileName)
                    if (apkUri == null || !launchApkUpdate(apkUri)) {
                        WarningWindowManager.open("tablet_update_error")
                    }
                }
            } else {
                WarningWindowManager.open("update_file_not_available")
            }
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Loaded synchronously during composition, once per orderFile value, and timed as
    // BUTTON_ORDER_FILE_LOAD.
    val orderNumbers = remember(orderFile) {
        val loadStart = SystemClock.elapsedRealtimeNanos()
        val numbers = loadOrderNumbers(context, orderFile)
        ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_ORDER_FILE_LOAD", loadStart)
        numbers
    }
    // Passed to the tap handler, which can open the order list. The dialog at the end of this
    // function shows it.
    val showOrderListState = remember(element) { mutableStateOf(false) }
    var showOrderList by showOrderListState
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_TEXT_CONTEXT_PREPARE")

    // Defaults to an opaque dark gray. The third field ("stretch") is not read by
    // parseButtonBackground.
    val backgroundColor = parseButtonBackground(effective("background") ?: "#2B2B2B,100,stretch")
    val borderData = parseButtonBorder(effective("border") ?: "0")
    // The border width used while pressed, set by the tap handler. It defaults to the normal
    // width, in which case a press shows no border change.
    val activeBorderWidth = effective("activeBorder")?.trim()?.removeSuffix("px")?.toFloatOrNull() ?: borderData.width
    // Milliseconds after the last press before the normal border width is restored; 300 by
    // default.
    val activeBorderTime = effective("activeTime")?.trim()?.toLongOrNull() ?: 300L
    // Inset per side as a percent, clamped to 0..45. It shrinks the touch box, as computed in the
    // geometry block.
    val touchPadding = effective("touchPadding")?.trim()?.removeSuffix("%")?.toFloatOrNull()
        ?.coerceIn(0f, 45f)
        ?: 0f
    // A blank value or "0" becomes null, which means no navigation for that gesture.
    val clickPage = parseButtonPage(effective("clickPage"))
    val bluetoothNameKey = element.attributes["bluetoothName"]?.trim()?.takeIf { it.isNotEmpty() }
    val deviceTypeKey = element.attributes["deviceType"]?.trim()?.takeIf { it.isNotEmpty() }
    val doubleClickPage = parseButtonPage(effective("doubleClickPage"))
    val longClickPage = parseButtonPage(effective("longClickPage"))
    // When bluetoothName is set, that device is made the working device before every navigation
    // this button triggers.
    val onNavigateWithDevice: (String) -> Unit = { pagePath ->
        if (bluetoothNameKey != null) {
            WorkingDeviceSelectionState.select(bluetoothNameKey, deviceTypeKey)
        }
        onNavigate(pagePath)
    }

    // Precedence: state clickCommand, state command, element clickCommand, element command.
    // Double-click and long-click commands come only from the current state, with no element
    // fallback.
    val elementClickCommand = currentState?.attributes?.get("clickCommand")
        ?: currentState?.attributes?.get("command")
        ?: element.attributes["clickCommand"]
        ?: element.attributes["command"]
    val doubleClickCommand = currentState?.attributes?.get("doubleClickCommand")
    val longClickCommand = currentState?.attributes?.get("longClickCommand")
    val holdCommand = effective("holdCommand")
    val clickAction = effective("clickAction")?.trim()
    // Hold period in milliseconds, at least 1 ("0" becomes 1), and 1000 when missing or
    // unparseable.
    val holdPeriod = effective("holdPeriod")?.trim()?.toLongOrNull()?.coerceAtLeast(1L) ?: 1000L
    // Reads the current settings value once per composition, without subscribing to it. The flag
    // is true when the first byte of the click command equals the update-start code.
    val updateStartCommand = ProtocolSettingsManager.settings.value.updateStart
        ?.let { CommandManager.getCommand(it) }
    val parsedElementClickCommand = ButtonCommandDispatcher.parse(elementClickCommand)
    val isUpdateStartCommand = if (updateStartCommand != null) {
        parsedElementClickCommand?.bytes?.firstOrNull()?.toInt()?.and(0xFF) == updateStartCommand
    } else {
        false
    }
    val isTabletUpdateStart = element.attributes["name"]?.trim()
        ?.equals("tablet_update_start", ignoreCase = true) == true
    // The current activeState's warningWindow wins. Otherwise the state or element attribute is
    // used.
    val warningWindow = currentActiveState?.attributes?.get("warningWindow") ?: effective("warningWindow")
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_VISUAL_AND_ACTION_ATTRIBUTES")

    // Reset to the configured width whenever that width changes. The tap handler writes the
    // pressed width and increments resetCounter, which starts the restore effect below.
    val borderWidthState = remember(borderData.width) { mutableStateOf(borderData.width) }
    var borderWidth by borderWidthState
    val resetCounterState = remember { mutableLongStateOf(0L) }
    val resetCounter by resetCounterState
    // Set by a long press so that its release does not also count as a tap.
    val longPressTriggered = remember { mutableStateOf(false) }

    // Read from the element attribute only. A state-level clickAction does not make a button an
    // identify button, unlike the registration actions below, which use effective().
    val isRegistrationIdentifyAction = element.attributes["clickAction"]?.trim()
        ?.equals("registrationIdentify", ignoreCase = true) == true
    val bluetoothSearchUiState by BluetoothSearchController.uiState.collectAsState()
    val textInputRevision by TextInputValues.revision.collectAsState()
    val registrationEmailVerificationState by DeviceRegistrationEmailVerification.state.collectAsState()
    val isRegistrationEmailCodeRequestAction = clickAction.equals("deviceRegistrationEmailCodeRequest", ignoreCase = true)
    val isRegistrationEmailCodeVerifyAction = clickAction.equals("deviceRegistrationEmailCodeVerify", ignoreCase = true)
    val isRegistrationActionButton = clickAction.equals("deviceRegistrationAction", ignoreCase = true)
    // Read on each composition and only for the three registration actions. It is used as an
    // effect key and compared against the verification state.
    val currentRegistrationUid =
        if (isRegistrationEmailCodeRequestAction || isRegistrationEmailCodeVerifyAction || isRegistrationActionButton) {
            BluetoothSearchController.currentConfirmedRegistrationUid()
        } else {
            null
        }

    LaunchedEffect(
        isRegistrationActionButton,
        textInputRevision,
        registrationEmailVerificationState,
        currentRegistrationUid,
        bluetoothSearchUiState
    ) {
        // For a registration action button, verification is reset and the code cleared if the
        // email changed, or if a request or verification belongs to a different uid. For example,
        // verifying and then editing the email clears the code and deactivates the button.
        if (!isRegistrationActionButton) return@LaunchedEffect
        val emailValue = TextInputValues.get("owner_email")?.trim().orEmpty()
        val emailChanged = DeviceRegistrationEmailVerification.resetIfEmailChanged(emailValue)
        val verified = DeviceRegistrationEmailVerification.state.value.verified
        val staleRequest = registrationEmailVerificationState.requestedEmail != null &&
            registrationEmailVerificationState.requestedUid != currentRegistrationUid
        val staleVerification = verified != null &&
            (currentRegistrationUid == null || verified.uid != currentRegistrationUid)
        if (emailChanged || staleRequest || staleVerification) {
            DeviceRegistrationEmailVerification.reset()
            TextInputValues.set("owner_authorization_code", "")
        }
        // State is re-read here rather than taken from the collected snapshot, because the reset
        // calls above can have changed it.
        val verificationState = DeviceRegistrationEmailVerification.state.value
        val currentVerified = verificationState.verified
        // The email field stays editable until verified. The code field is editable only after a
        // code was requested and before verification.
        TextInputValues.setActive("owner_email", currentVerified == null)
        TextInputValues.setActive(
            "owner_authorization_code",
            verificationState.requestedEmail != null && currentVerified == null
        )
        // The action button is active only when the verified record matches the current uid and
        // email and carries a nonblank token.
        isActive = currentVerified != null &&
            currentRegistrationUid != null &&
            currentVerified.uid == currentRegistrationUid &&
            currentVerified.email == emailValue &&
            !currentVerified.verificationToken.isBlank()
    }

    LaunchedEffect(isRegistrationEmailCodeRequestAction, textInputRevision, registrationEmailVerificationState) {
        if (!isRegistrationEmailCodeRequestAction) return@LaunchedEffect
        val emailValue = TextInputValues.get("owner_email")?.trim().orEmpty()
        // The request button needs a well-formed email, no request or verification in progress,
        // and no existing verification.
        isActive = Patterns.EMAIL_ADDRESS.matcher(emailValue).matches() &&
            !registrationEmailVerificationState.requestInProgress &&
            !registrationEmailVerificationState.verificationInProgress &&
            registrationEmailVerificationState.verified == null
    }

    LaunchedEffect(isRegistrationEmailCodeVerifyAction, textInputRevision, registrationEmailVerificationState) {
        if (!isRegistrationEmailCodeVerifyAction) return@LaunchedEffect
        val emailValue = TextInputValues.get("owner_email")?.trim().orEmpty()
        val codeValue = TextInputValues.get("owner_authorization_code")?.trim().orEmpty()
        // The verify button needs the email the code was requested for and exactly four digits:
        // "0427" passes, while "427" and "04271" do not.
        isActive = registrationEmailVerificationState.requestedEmail == emailValue &&
            Regex("^[0-9]{4}$").matches(codeValue) &&
            !registrationEmailVerificationState.verificationInProgress &&
            registrationEmailVerificationState.verified == null
    }

    // When a registration action button leaves composition, the owner inputs are cleared.
    // onDispose uses the flag value captured when this effect started.
    DisposableEffect(isRegistrationActionButton) {
        onDispose {
            if (isRegistrationActionButton) {
                clearOwnerInputValues()
            }
        }
    }

    LaunchedEffect(isRegistrationIdentifyAction, bluetoothSearchUiState.registrationCandidateAddress) {
        if (!isRegistrationIdentifyAction) return@LaunchedEffect
        // The identify button is active only while a registration candidate address is known.
        isActive = bluetoothSearchUiState.registrationCandidateAddress != null
    }

    val isHoldingState = remember { mutableStateOf(false) }
    var isHolding by isHoldingState

    // Becoming inactive ends the hold look, so the image returns to its normal scale.
    LaunchedEffect(isActive) {
        if (!isActive) isHolding = false
    }

    // Restores the normal border width a while after the last press.
    LaunchedEffect(resetCounter, activeBorderTime, borderData.width) {
        // Zero means no press has happened yet, so the width is set at once. Each new counter
        // value restarts the effect, so the width returns activeBorderTime ms after the last
        // press. For example, presses at 0 and 200 ms with 300 ms restore the width at 500 ms.
        if (resetCounter == 0L) {
            borderWidth = borderData.width
            return@LaunchedEffect
        }
        delay(activeBorderTime)
        borderWidth = borderData.width
    }
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_PRE_BOX_PREPARE")

    // Records the latency from token creation to layout each time this box reports its position.
    Box(
        modifier = modifier.onGloballyPositioned {
            if (timingToken != null) {
                ComposeTimingTracker.measuredOperation(
                    timingToken,
                    "BUTTON_TO_LAYOUT_LATENCY",
                    timingToken.createdNanos
                )
            }
        }
    ) {
        val geometryStart = SystemClock.elapsedRealtimeNanos()
        val elementWidth = LocalXmlCurrentElementWidth.current
        val elementHeight = LocalXmlCurrentElementHeight.current
        // Font size is a percent of element height. At density 2, a 100dp element is 200px tall;
        // 40% gives 80px, which is 40sp at font scale 1.
        val elementHeightPx = with(LocalDensity.current) { elementHeight.toPx() }
        val fontSize = with(LocalDensity.current) { (textStyle.sizePercent * elementHeightPx / 100f).toSp() }
        val lineHeight = fontSize * (lineSpacing / 100f + 1f)
        val cornerRadius = effective("radius")?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 0f
        // Corner radius is a percent of the height: 20% on a 100dp element gives 20dp.
        val shape = RoundedCornerShape(with(LocalDensity.current) { (elementHeightPx * cornerRadius / 100f).toDp() })
        // Padding applies on both sides: 10% gives 0.8, so the centered touch box is 80% of the
        // width and height. The scale is clamped to at least 0.1, so 45% gives 0.1.
        val touchScale = (1f - 2f * touchPadding / 100f).coerceIn(0.1f, 1f)
        val touchWidth = elementWidth * touchScale
        val touchHeight = elementHeight * touchScale
        // Inactive buttons are drawn at 55% alpha, with background, border and text turned gray by
        // luminance.
        val contentAlpha = if (isActive) 1f else 0.55f
        val displayBackground = if (!isActive) buttonGrayColor(backgroundColor) else backgroundColor
        val displayBorderColor = if (isActive) borderData.color else buttonGrayColor(borderData.color)
        val displayTextColor = if (isActive) textStyle.color else buttonGrayColor(textStyle.color)
        ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_CONSTRAINT_GEOMETRY", geometryStart)

        // Children are drawn in order: image or text, then indicators, then the touch box, then
        // the border on top, all over the background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = contentAlpha)
                .background(displayBackground, shape),
            contentAlignment = textStyle.contentAlignment
        ) {
            val primaryStart = SystemClock.elapsedRealtimeNanos()
            // When an image path is set but no bitmap has loaded yet, nothing is drawn here. The
            // text is not shown as a fallback.
            if (imagePath.isNotEmpty()) {
                val bitmap = imageBitmap
                if (bitmap != null) {
                    val pressScale = if (isActive && isHolding) holdImageScale else 1f
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer(scaleX = pressScale, scaleY = pressScale)
                            .clip(shape)
                            .alpha(imageOpacity),
                        contentScale = contentScale,
                        colorFilter = if (isActive) null else grayscaleFilter
                    )
                }
            } else {
                Text(
                    text = textStyle.text,
                    color = displayTextColor,
                    fontSize = fontSize,
                    fontFamily = textStyle.fontFamily,
                    textAlign = textStyle.textAlign,
                    lineHeight = lineHeight,
                    overflow = TextOverflow.Clip,
                    softWrap = textStyle.softWrap
                )
            }
            ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_PRIMARY_CONTENT_COMPOSE", primaryStart)

            val indicatorsStart = SystemClock.elapsedRealtimeNanos()
            for (indicator in indicators) {
                IndicatorElement(indicator, Modifier.fillMaxSize())
            }
            ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_CHILD_INDICATORS_COMPOSE", indicatorsStart)

            val touchStart = SystemClock.elapsedRealtimeNanos()
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(touchWidth, touchHeight)
                    .pointerInput(
                        buttonType,
                        oscTarget,
                        effectiveStateIndex,
                        isActive,
                        group,
                        toggle,
                        controllerState,
                        warningWindow,
                        orderFile,
                        clickPage,
                        clickAction,
                        doubleClickPage,
                        longClickPage,
                        elementClickCommand,
                        doubleClickCommand,
                        longClickCommand,
                        isUpdateStartCommand,
                        isTabletUpdateStart,
                        activeBorderWidth,
                        activeBorderTime,
                        touchPadding,
                        block = ButtonTapHandler(
                            doubleClickPage = doubleClickPage,
                            doubleClickCommandText = doubleClickCommand,
                            warningWindow = warningWindow,
                            clickPage = clickPage,
                            clickAction = clickAction,
                            uiGroup = uiGroup,
                            uiValue = uiValue,
                            element = element,
                            clickCommandText = elementClickCommand?.trim().orEmpty(),
                            coroutineScope = coroutineScope,
                            context = context,
                            childIndicators = indicators,
                            orderFile = orderFile,
                            isTabletUpdateButton = isTabletUpdateStart,
                            apkInstallPermissionLauncher = updateLauncher,
                            launchApkInstallerWithBlocking = launchApkUpdate,
                            isUpdateButton = isUpdateStartCommand,
                            buttonType = buttonType,
                            states = states,
                            safeStateIndex = effectiveStateIndex,
                            oscTarget = oscTarget,
                            radioSelectedStateIndex = radioSelectedStateIndex,
                            controllerState = controllerState,
                            group = group,
                            radioSelectedKey = radioSelectedKey,
                            radioToggle = toggle,
                            navigateFromShortClick = onNavigateWithDevice,
                            workingBluetoothName = bluetoothNameKey,
                            workingDeviceType = deviceTypeKey,
                            longPressTriggered = longPressTriggered,
                            isActive = isActiveState,
                            showOrderList = showOrderListState,
                            bluetoothState = bluetoothUiStateValue,
                            currentStateIndex = currentStateIndexState,
                            onNavigate = onNavigateWithDevice,
                            longClickCommandText = longClickCommand?.trim().orEmpty(),
                            longClickPage = longClickPage,
                            activeBorderWidth = activeBorderWidth,
                            holdCommandText = holdCommand?.trim().orEmpty(),
                            normalBorder = borderData,
                            borderWidth = borderWidthState,
                            isHeld = isHoldingState,
                            holdPeriod = holdPeriod,
                            resetCounter = resetCounterState
                        )
                    )
            )
            ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_TOUCH_CONTENT_COMPOSE", touchStart)

            val borderStart = SystemClock.elapsedRealtimeNanos()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(borderWidth.dp, displayBorderColor, shape)
            )
            ComposeTimingTracker.measuredOperation(timingToken, "BUTTON_BORDER_COMPOSE", borderStart)
        }
    }
    ComposeTimingTracker.checkpoint(timingToken, "BUTTON_AFTER_BOX")

    // A full-screen dialog. Tapping outside or pressing back clears the flag and closes it.
    if (showOrderList) {
        Dialog(
            onDismissRequest = { showOrderList = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The picker selects the tapped order and closes the dialog.
                OrderListContent(orderNumbers, showOrderListState)(this)
            }
        }
    }
}

/**
 * Comma-separated fields, each with a default when missing. For example,
 * "k,mono,30%,#FF0000,50,left,top,none" gives Monospace, 30% size, red at half alpha, left text,
 * TopStart and no soft wrap. Text cannot contain commas. A literal backslash-n in the resolved
 * text becomes a newline.
 */
private fun parseButtonTextStyle(textData: String): ButtonTextStyle {
    val parts = textData.split(",")
    val text = LanguageManager.resolve(parts.getOrNull(0)?.trim() ?: "").replace("\\n", "\n")
    val fontFamily = parseButtonFontFamily(parts.getOrNull(1)?.trim() ?: "Roboto")
    val sizePercent = parts.getOrNull(2)?.trim()?.removeSuffix("%")?.toFloatOrNull() ?: 40f
    val colorHex = parts.getOrNull(3)?.trim() ?: "#FFFFFF"
    val colorOpacity = parts.getOrNull(4)?.trim()?.toFloatOrNull() ?: 100f
    val color = parseButtonColor(colorHex, colorOpacity)
    val horizontal = parts.getOrNull(5)?.trim()?.lowercase() ?: "center"
    val vertical = parts.getOrNull(6)?.trim()?.lowercase() ?: "center"
    val wrapMode = parts.getOrNull(7)?.trim()?.lowercase() ?: "word"
    val textAlign = when (horizontal) {
        "left" -> TextAlign.Left
        "right" -> TextAlign.Right
        else -> TextAlign.Center
    }
    // Unknown or missing values fall back to centered on that axis. For example, vertical "middle"
    // with horizontal "left" gives CenterStart.
    val contentAlignment = when {
        vertical == "top" && horizontal == "left" -> Alignment.TopStart
        vertical == "top" && horizontal == "right" -> Alignment.TopEnd
        vertical == "top" -> Alignment.TopCenter
        vertical == "bottom" && horizontal == "left" -> Alignment.BottomStart
        vertical == "bottom" && horizontal == "right" -> Alignment.BottomEnd
        vertical == "bottom" -> Alignment.BottomCenter
        horizontal == "left" -> Alignment.CenterStart
        horizontal == "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }
    // Soft wrap is on only when the wrap field is "word".
    return ButtonTextStyle(text, fontFamily, sizePercent, color, textAlign, contentAlignment, wrapMode == "word")
}

private fun parseButtonPage(value: String?): String? {
    val normalized = value?.trim() ?: return null
    return if (normalized.isEmpty() || normalized == "0") null else normalized
}

/**
 * Whitespace-separated: the first token is the width (optional "px") and the third token is the
 * color. For example, "2px solid #FF0000" gives width 2 and red. A missing color gives opaque
 * black; "0" or blank gives a transparent zero-width border.
 */
private fun parseButtonBorder(value: String): ButtonBorderData {
    val trimmed = value.trim()
    if (trimmed == "0" || trimmed.isBlank()) {
        return ButtonBorderData(width = 0f, color = Color.Transparent)
    }
    val parts = trimmed.split(Regex("\\s+"))
    val width = parts.getOrNull(0)?.removeSuffix("px")?.toFloatOrNull() ?: 0f
    val color = parseButtonColor(parts.getOrNull(2) ?: "#000000", 100f)
    return ButtonBorderData(width = width, color = color)
}

/**
 * Format is "#RRGGBB,opacity". A first field not starting with "#" gives transparent, so color
 * names are not accepted.
 */
private fun parseButtonBackground(value: String): Color {
    if (value.trim() == "0" || value.isBlank()) {
        return Color.Transparent
    }
    val parts = value.split(",")
    val colorHex = parts.getOrNull(0)?.trim() ?: "#000000"
    if (!colorHex.startsWith("#")) {
        return Color.Transparent
    }
    val opacity = parts.getOrNull(1)?.trim()?.toFloatOrNull() ?: 100f
    return parseButtonColor(colorHex, opacity)
}

/**
 * "roboto" and any unknown name both give the default family.
 */
private fun parseButtonFontFamily(fontName: String): FontFamily {
    return when (fontName.trim().lowercase()) {
        "sans-serif", "sans", "arial" -> FontFamily.SansSerif
        "monospace", "mono", "courier", "courier new" -> FontFamily.Monospace
        "serif", "times", "times new roman" -> FontFamily.Serif
        "cursive" -> FontFamily.Cursive
        "roboto" -> FontFamily.Default
        else -> FontFamily.Default
    }
}

/**
 * Six digits use the given opacity. Eight digits are read as AARRGGBB, with alpha multiplied by
 * opacity: "#80FF0000" at 100 gives alpha about 0.502. Other lengths give black at that opacity. A
 * bad hex pair becomes 0, or 255 for alpha.
 */
private fun parseButtonColor(colorString: String, opacity: Float): Color {
    val hex = colorString.removePrefix("#").trim()
    val clampedOpacity = opacity.coerceIn(0f, 100f) / 100f
    return when (hex.length) {
        6 -> {
            val r = hex.substring(0, 2).toIntOrNull(16) ?: 0
            val g = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val b = hex.substring(4, 6).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, clampedOpacity)
        }
        8 -> {
            val a = hex.substring(0, 2).toIntOrNull(16) ?: 255
            val r = hex.substring(2, 4).toIntOrNull(16) ?: 0
            val g = hex.substring(4, 6).toIntOrNull(16) ?: 0
            val b = hex.substring(6, 8).toIntOrNull(16) ?: 0
            Color(r / 255f, g / 255f, b / 255f, clampedOpacity * (a / 255f))
        }
        else -> Color(0f, 0f, 0f, clampedOpacity)
    }
}

/**
 * Weighted luminance with alpha kept. For example, pure red becomes gray 0.299.
 */
private fun buttonGrayColor(color: Color): Color {
    val gray = color.red * 0.299f + color.green * 0.587f + color.blue * 0.114f
    return Color(gray, gray, gray, color.alpha)
}

/**
 * Reads the file through ResourceManager if it exists there, otherwise from the app's assets. Any
 * exception gives an empty list. Lines are trimmed; blank lines and lines starting with "#" or
 * "//" are dropped, and duplicates are removed keeping the first occurrence.
 */
private fun loadOrderNumbers(context: Context, targetPath: String): List<String> {
    if (targetPath.isBlank()) return emptyList()
    val lines = try {
        if (ResourceManager.exists(targetPath)) {
            ResourceManager.getFile(targetPath).readLines(Charsets.UTF_8)
        } else {
            context.assets.open(targetPath).bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readLines()
            }
        }
    } catch (_: Exception) {
        emptyList()
    }
    return lines.mapNotNull { line ->
        val trimmed = line.trim()
        when {
            trimmed.isEmpty() -> null
            trimmed.startsWith("#") || trimmed.startsWith("//") -> null
            else -> trimmed
        }
    }.distinct()
}
