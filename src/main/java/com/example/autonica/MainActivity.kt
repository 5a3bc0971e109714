/*
 * Runs the app as a single Compose activity. It starts the app's singletons, keeps a Bluetooth
 * link to the working device and shows pages built from XML files. onCreate initializes the stores
 * in order, starts Bluetooth and sets the content. A coroutine then syncs resources on the IO
 * dispatcher, reloads language, commands and flash settings, and shows the index page. Pages load
 * through showPage, which writes the Compose state fields that MainActivityContent reads.
 * navigateTo keeps a back stack of page paths and saves and restores UI selections per page,
 * according to the restore flags each page declares.
 */
package com.example.autonica

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.BluetoothDeviceRegistry
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.bluetooth.BluetoothUiState
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.commands.CommandManager
import com.example.autonica.language.LanguageManager
import com.example.autonica.logging.AppLog
import com.example.autonica.owner.OwnerAuthorizationState
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.protocol.FlashSettingsManager
import com.example.autonica.protocol.ModeManager
import com.example.autonica.protocol.ProtocolSettingsManager
import com.example.autonica.registration.RegisteredPairStore
import com.example.autonica.registration.TabletIdentity
import com.example.autonica.resources.ImageCache
import com.example.autonica.resources.ResourceManager
import com.example.autonica.resources.SyncManager
import com.example.autonica.state.AutonicaStateStore
import com.example.autonica.ui.TouchIndicatorManager
import com.example.autonica.ui.UiSelectionState
import com.example.autonica.ui.theme.AutonicaTheme
import com.example.autonica.update.FirmwareUpdateManager
import com.example.autonica.update.UpdateFileManager
import com.example.autonica.update.UpdateFileSettingsManager
import com.example.autonica.update.UpdateStateStore
import com.example.autonica.xml.XmlElement
import com.example.autonica.xml.XmlParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

class MainActivity : ComponentActivity(), ModeNavigationHost {

    /**
     * Compose state read by MainActivityContent. showPage sets it to true before a load and back
     * to false in finally, so it drops back even when the load throws.
     */
    var loading by mutableStateOf(true)
    /**
     * showPage replaces this list as a whole: with the parsed tree on success, or with an empty
     * list on failure.
     */
    var elements by mutableStateOf<List<XmlElement>>(emptyList())
    /**
     * loadPage sets this only after a successful parse, and showPage sets it when the load fails,
     * so after a failure it names the page that failed.
     */
    var currentPage by mutableStateOf(INDEX_PAGE)
    /**
     * Null after a successful load. Otherwise it holds the page path followed by the exception
     * message, or by the exception's simple class name when there is no message.
     */
    var loadingError by mutableStateOf<String?>(null)
    var pageReadyForReveal by mutableStateOf(false)

    /**
     * Every startBluetoothMaintenance call advances this counter, including calls that return
     * early. onDiscoveryFinished reads it at that moment and hands the value to
     * retryBluetoothTargetDiscovery, which ties the retry to the pass that was current then.
     */
    internal var bluetoothMaintenanceDiscoveryGeneration = 0L

    /** The pages navigated through, for back targets. */
    private val pageHistory = ArrayDeque<String>()

    /** The restore flags each page declared, and the selections saved when it was left. */
    private val pageRestoreFlags = mutableMapOf<String, LinkedHashSet<String>>()
    /**
     * navigateTo snapshots a page here only when the page has an entry in pageRestoreFlags.
     * loadPage restores only the keys the page still flags, so a flag dropped from the page file
     * stops its value from being restored.
     */
    private val savedSelections = mutableMapOf<String, Map<String, String?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ResourceManager.initialize(this)
        AppLog.initialize(this)
        AppLog.info("Application started")
        LanguageManager.loadSavedSelection(this)
        // A failing command load is logged and startup carries on. The reload in the coroutine
        // below tries again.
        runCatching { CommandManager.load(this) }.onFailure { AppLog.warning("command.h: ${it.message}") }
        OwnerAuthorizationState.initialize(this)
        UpdateFileManager.initialize(this)
        UpdateStateStore.initialize(this)
        TabletIdentity.initialize(this)
        RegisteredPairStore.initialize(this)
        BluetoothSearchController.initialize(this)
        // The selection saved by a registration is handed to the registry the search and maintenance read.
        AutonicaStateStore.getBluetoothSelection()?.takeIf { BluetoothDeviceRegistry.getMacs(it.deviceKey).isEmpty() }
            ?.let { BluetoothDeviceRegistry.replaceMac(it.deviceKey, it.selectedMac) }
        // Bluetooth is started before setContent and before the first sync, so device maintenance
        // does not wait for the network.
        startBluetooth()

        setContent {
            AutonicaTheme {
                MainActivityContent(this)
            }
        }

        lifecycleScope.launch {
            // The sync runs on the IO dispatcher. Loads after it pick up downloaded files, because
            // openPageFile prefers synced copies over assets.
            val startResult = withContext(Dispatchers.IO) { startApplicationSyncResult() }
            logSyncResult(startResult)
            LanguageManager.reload(this@MainActivity)
            // Unlike the load in onCreate, a failure here is dropped without a log entry.
            runCatching { CommandManager.load(this@MainActivity) }
            loadFlashSettings()
            // The index page opens with no restore flags carried in.
            showPage(INDEX_PAGE) { loadInitialPage(linkedSetOf()) }
            // runBackgroundSynchronization receives one hour after a successful first sync and
            // five minutes after a failed one.
            runBackgroundSynchronization(if (startResult.success) SYNC_INTERVAL_MILLIS else SYNC_RETRY_MILLIS)
        }
    }

    /**
     * Every touch reaches TouchIndicatorManager before normal dispatch, including touches that
     * child views consume.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        TouchIndicatorManager.onMotionEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    suspend fun loadingEffect() = revealAfterFrames()

    suspend fun pageEffect() = trackFramesAfterElementsLoaded()

    internal suspend fun syncResult(): SyncManager.SyncResult = startBackgroundSyncResult()

    /**
     * The error part is appended whenever the result carries one. Success logs at info level and
     * failure at warning level. E.g. success=false with error "timeout" gives a warning that ends
     * in " error=timeout".
     */
    internal fun logSyncResult(result: SyncManager.SyncResult) {
        val message = "Sync: success=${result.success} downloaded=${result.downloaded} " +
            "deleted=${result.deleted} unchanged=${result.unchanged}" + (result.error?.let { " error=$it" } ?: "")
        if (result.success) AppLog.info(message) else AppLog.warning(message)
    }

    internal suspend fun applySynchronizedResources() {
        // The image cache is cleared first, so pictures the sync replaced are loaded again. The
        // reload keeps the current page rather than returning to the index.
        ImageCache.clear()
        LanguageManager.reload(this)
        runCatching { CommandManager.load(this) }
        loadFlashSettings()
        showPage(currentPage) { loadSynchronizedElements(currentPage) }
    }

    /** Looks for the working device by its name prefix (and its selected addresses) and connects to it when found. */
    fun startBluetoothMaintenance() {
        // The counter moves on even when one of the early returns below is taken.
        bluetoothMaintenanceDiscoveryGeneration += 1
        val name = WorkingDeviceSelectionState.bluetoothName ?: return
        // Only a fully disconnected link starts a search. A connecting or connected link is left
        // alone.
        if (BluetoothClassicManager.state != BluetoothClassicManager.State.DISCONNECTED) return
        // A bonded device qualifies when its name starts with the selected name, ignoring case,
        // and either no addresses are registered for that name or its upper-cased address is among
        // them. E.g. name "ABC" with no registered addresses accepts a bonded "abc-7".
        val bonded = BluetoothClassicManager.getBondedDevices().firstOrNull { device ->
            device.name.startsWith(name, ignoreCase = true) &&
                BluetoothDeviceRegistry.getMacs(name).let { it.isEmpty() || device.address.uppercase() in it }
        }
        if (bonded != null) {
            BluetoothClassicManager.connect(bonded.address)
        } else {
            // With no bonded match, discovery searches by the name and passes the registered
            // addresses along.
            BluetoothClassicManager.startTargetDiscoveryByName(name, BluetoothDeviceRegistry.getMacs(name))
        }
    }

    fun applyWorkingBluetoothSelection(selection: String) {
        // While the user is picking a device by hand, a new working selection changes nothing.
        if (BluetoothSearchController.isManualSelectionActive) return
        val connectedName = BluetoothClassicManager.getCurrentDeviceName()
        // Only a link to a device whose name does not match the new selection is dropped. A
        // matching link stays up, and the maintenance call below then returns at its state check.
        if (connectedName != null && !connectedName.startsWith(selection, ignoreCase = true)) {
            BluetoothClassicManager.disconnect()
        }
        startBluetoothMaintenance()
    }

    /**
     * Callbacks that touch BluetoothSearchController are posted with runOnUiThread.
     * onBytesReceived, onError and the manager calls in onStateChanged run on whatever thread
     * delivers the callback.
     */
    private val bluetoothListener = object : BluetoothClassicManager.Listener {
        override fun onDiscoveryStarted() = runOnUiThread { BluetoothSearchController.onDiscoveryStarted() }

        override fun onDeviceFound(device: BluetoothClassicManager.DeviceInfo) =
            runOnUiThread { BluetoothSearchController.onDeviceFound(device) }

        override fun onDiscoveryFinished(devices: List<BluetoothClassicManager.DeviceInfo>) = runOnUiThread {
            BluetoothSearchController.onDiscoveryFinished()
            // The generation is read on the UI thread when discovery ends and is passed along with
            // the retry.
            val generation = bluetoothMaintenanceDiscoveryGeneration
            lifecycleScope.launch { retryBluetoothTargetDiscovery(generation) }
        }

        override fun onBondStateChanged(device: BluetoothClassicManager.DeviceInfo) =
            runOnUiThread { BluetoothSearchController.onBondStateChanged(device) }

        override fun onTargetBonded(device: BluetoothClassicManager.DeviceInfo) = runOnUiThread {
            BluetoothSearchController.onTargetBonded(device)
            // A newly bonded target is connected automatically only outside manual selection.
            if (!BluetoothSearchController.isManualSelectionActive) BluetoothClassicManager.connect(device.address)
        }

        override fun onStateChanged(state: BluetoothClassicManager.State, address: String?) {
            BluetoothUiState.update(state)
            when (state) {
                BluetoothClassicManager.State.CONNECTED -> {
                    // The protocol starts before the mode, selection and firmware managers hear of
                    // a connection, and it stops before they hear of a disconnect.
                    AutonicaBluetoothProtocol.start()
                    ModeManager.onTransportConnected()
                    WorkingDeviceSelectionState.onConnected(address)
                    FirmwareUpdateManager.onBluetoothConnected()
                }
                BluetoothClassicManager.State.DISCONNECTED -> {
                    AutonicaBluetoothProtocol.stop()
                    WorkingDeviceSelectionState.onDisconnected()
                    FirmwareUpdateManager.onBluetoothDisconnected()
                    // Every disconnect schedules a new maintenance pass after the reconnect delay.
                    lifecycleScope.launch { restartBluetoothMaintenanceAfterReconnectDelay() }
                }
                BluetoothClassicManager.State.CONNECTING -> Unit
            }
            // The search controller is updated last, on the UI thread, after the transport-side
            // handlers above.
            runOnUiThread { BluetoothSearchController.onConnectionStateChanged(state, address) }
        }

        override fun onBytesReceived(data: ByteArray) = AutonicaBluetoothProtocol.onBytesReceived(data)

        override fun onError(message: String) = AppLog.error("BT", message)
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. Whatever the user answers, the callback goes on to
     * maintainBluetoothAfterAdapterStartup.
     */
    private val bluetoothPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            lifecycleScope.launch { maintainBluetoothAfterAdapterStartup() }
        }

    private fun startBluetooth() {
        // The listener is set right after initialize and before any maintenance can run, so even
        // the first maintenance pass reports through bluetoothListener.
        BluetoothClassicManager.initialize(this)
        BluetoothClassicManager.setListener(bluetoothListener)
        // Leaving manual mode and changing the selected addresses both re-run maintenance.
        BluetoothSearchController.setOnManualModeFinished { startBluetoothMaintenance() }
        BluetoothSearchController.setOnSelectedAddressesChanged { startBluetoothMaintenance() }
        lifecycleScope.launch { WorkingDeviceSelectionState.selectionEvents.collect { applySelectionAfterStart(it) } }
        // Android 12 (API 31) and later need the Bluetooth connect and scan permissions. Older
        // versions need fine location for classic discovery.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            lifecycleScope.launch { maintainBluetoothAfterAdapterStartup() }
        } else {
            bluetoothPermissionRequest.launch(permissions)
        }
    }

    /**
     * Opens a page file (synced file first, then assets), parses it with its templates from page/,
     * feeds the protocol and flash settings it holds to their managers and restores the selections
     * named by its restoreFlags.
     */
    internal suspend fun loadPage(
        pageToReload: String,
        timing: NavigationTiming? = null,
        restoreFlags: LinkedHashSet<String> = linkedSetOf()
    ): List<XmlElement> {
        // Parsing runs on the IO dispatcher, and openPageFile also serves the templates the page
        // includes. use closes the page stream even when parsing throws. Flags reported during the
        // parse are added to the set the caller passed in.
        val parsed = withContext(Dispatchers.IO) {
            openPageFile(pageToReload).use { stream ->
                XmlParser.parse(stream, pageToReload, ::openPageFile, onRestoreFlags = { restoreFlags += it })
            }
        }
        // Each manager is fed only when the page holds such an element at any depth, so pages
        // without one leave the earlier settings in place.
        if (containsType(parsed, "protocol")) ProtocolSettingsManager.loadFromElements(parsed)
        if (containsType(parsed, "flash")) FlashSettingsManager.loadFromElements(parsed)
        // Before the page composes, so its firmware lists and update badges read the file-name templates.
        firstOfType(parsed, "updateFiles")?.let(UpdateFileSettingsManager::loadFromElement)
        // The flags from the latest parse replace the ones stored for this page.
        pageRestoreFlags[pageToReload] = restoreFlags
        // Only flagged keys are restored. E.g. a saved {mode, speed} with flags {mode} restores
        // mode alone.
        savedSelections[pageToReload]?.let { saved -> UiSelectionState.restore(saved.filterKeys { it in restoreFlags }) }
        currentPage = pageToReload
        timing?.let { NavigationTimingTracker.pageStateApplied(pageToReload, it) }
        return parsed
    }

    /** Targets that elements hand on: a page, `back`, or `back:page`, several joined by `;`. */
    fun navigateTo(page: String) {
        // E.g. "a.xml; ;back" gives ["a.xml", "back"].
        val targets = page.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // Nothing happens when no target remains or when the firmware manager refuses to leave the
        // page.
        if (targets.isEmpty() || !FirmwareUpdateManager.onPageExitRequested()) return
        // Targets run in order, and each one launches its own load. currentPage changes only
        // inside those loads, so every target in one call sees the same page being left.
        targets.forEach { target ->
            val leaving = currentPage
            // Selections are saved only for a page that declared restore flags.
            pageRestoreFlags[leaving]?.let { savedSelections[leaving] = UiSelectionState.snapshot(it) }
            when {
                target.equals("back", ignoreCase = true) -> {
                    // With an empty history, a back target is skipped.
                    val previous = pageHistory.removeLastOrNull() ?: return@forEach
                    launchPage(previous) { loadBackTarget(previous, linkedSetOf()) }
                }
                target.startsWith("back:", ignoreCase = true) -> {
                    val destination = pagePath(target.substringAfter(':'))
                    // Pops entries up to and including the destination, and empties the history if
                    // the destination is absent. E.g. [index, a, b] with back:a leaves [index].
                    while (pageHistory.isNotEmpty() && pageHistory.removeLast() != destination) Unit
                    launchPage(destination) { loadBackToTarget(destination, linkedSetOf()) }
                }
                else -> {
                    val destination = pagePath(target)
                    // A forward move pushes the page being left.
                    pageHistory.addLast(leaving)
                    val timing = NavigationTimingTracker.navigationRequest(destination)
                    launchPage(destination) { loadTarget(destination, timing, linkedSetOf()) }
                }
            }
        }
    }

    override fun navigateToWithExpectedMode(page: String, commandBytes: ByteArray) {
        // The page follows once the controller reports the expected mode.
        ModeManager.setExpectedMode(commandBytes, page, onConfirmed = { runOnUiThread { navigateTo(page) } })
    }

    /**
     * Loads run in lifecycleScope, so a load still running when the activity is destroyed is
     * cancelled.
     */
    private fun launchPage(page: String, load: suspend () -> List<XmlElement>) {
        lifecycleScope.launch { showPage(page, load) }
    }

    private suspend fun showPage(page: String, load: suspend () -> List<XmlElement>) {
        loading = true
        try {
            elements = load()
            loadingError = null
        } catch (e: Exception) {
            AppLog.error("XML", "$page: ${e.message ?: e.javaClass.simpleName}")
            elements = emptyList()
            currentPage = page
            loadingError = "$page: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            loading = false
        }
    }

    private suspend fun loadFlashSettings() {
        // Any failure, from a missing file to a parse error, returns silently and keeps the
        // earlier flash settings. Because this load is separate, flash settings are present even
        // when the page shown has no flash element.
        val elements = runCatching {
            withContext(Dispatchers.IO) { openPageFile(FLASH_PAGE).use { XmlParser.parse(it, FLASH_PAGE, ::openPageFile) } }
        }.getOrNull() ?: return
        FlashSettingsManager.loadFromElements(elements)
    }

    private fun openPageFile(path: String): InputStream {
        val file = ResourceManager.getFile(path)
        // A synced copy in ResourceManager's storage wins over the bundled asset with the same
        // path.
        return if (file.isFile) file.inputStream() else assets.open(path)
    }

    /**
     * E.g. "/settings.xml" becomes "page/settings.xml", while "page/a.xml" stays as it is. No
     * extension is added.
     */
    private fun pagePath(target: String): String =
        target.trim().trimStart('/').let { if (it.startsWith("page/")) it else "page/$it" }

    private fun containsType(elements: List<XmlElement>, type: String): Boolean =
        elements.any { it.type == type || containsType(it.children, type) }

    /**
     * Searches in pre-order: an element is checked before its children, and an earlier sibling's
     * subtree before a later sibling.
     */
    private fun firstOfType(elements: List<XmlElement>, type: String): XmlElement? =
        elements.firstNotNullOfOrNull { if (it.type == type) it else firstOfType(it.children, type) }

    companion object {
        val APP_BACKGROUND = Color(0xFF121212)
        private const val INDEX_PAGE = "page/index.xml"
        private const val FLASH_PAGE = "page/flash.xml"
        internal const val SYNC_INTERVAL_MILLIS = 3_600_000L
        internal const val SYNC_RETRY_MILLIS = 300_000L
    }
}
