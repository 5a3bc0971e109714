/*
 * Exercises the Bluetooth link and protocol layers against a StandInController, which answers the
 * app's frames and records each one it receives. The tests cover connect and UID reads through
 * split or corrupted frames, reconnect timing, and a disconnect during name lookup. They also
 * cover mode confirmation with retries, confirmed-command resends, and a flash object round trip.
 * Sends are measured by counting recorded frames whose code matches a command name looked up
 * through standIn.code. Teardown clears the expected mode before detaching, so ModeManager carries
 * none into the next test.
 */
package com.example.autonica.bluetooth

import com.example.autonica.MainActivity
import com.example.autonica.bluetooth.BluetoothClassicManager.State.CONNECTED
import com.example.autonica.bluetooth.BluetoothClassicManager.State.DISCONNECTED
import com.example.autonica.protocol.AutonicaBluetoothProtocol
import com.example.autonica.protocol.CommandTransactionManager
import com.example.autonica.protocol.FlashManager
import com.example.autonica.protocol.ModeManager
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInController
import com.example.autonica.stubs.StandInController.Fault
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class BluetoothLinkTest {

    private lateinit var standIn: StandInController
    private lateinit var activity: MainActivity

    @After
    fun detach() {
        ModeManager.clearExpectedMode()
        standIn.detach()
        AppHost.finish()
    }

    /**
     * Counts received frames carrying the command's code; this is how resends and retries are
     * measured below.
     */
    private fun count(command: String) = standIn.received().count { it.code == standIn.code(command) }

    /**
     * Builds a frame body from command names, one byte per code; codes above 127 wrap to negative
     * values through toByte.
     */
    private fun bytes(vararg commands: String) = commands.map { standIn.code(it).toByte() }.toByteArray()

    @Test
    fun findsConnectsReadsUidThroughASplitFrameAndReconnectsAfterADroppedLink() {
        standIn = StandInController.attach("AUTONICA-1", "00:11:22:33:44:55")
        activity = AppHost.launch().get()
        assertTrue("index page shown", AppHost.runUntilPageShown(activity))
        // Selecting the AUTONICA working device is what the connect wait below depends on.
        WorkingDeviceSelectionState.select("AUTONICA", null)

        assertTrue("connected", AppHost.runUntil(5000) { BluetoothClassicManager.state == CONNECTED })
        assertNotNull("mode polled", standIn.awaitFrame("R_Mode"))
        assertTrue("UID read", AppHost.runUntil(5000) { AutonicaBluetoothProtocol.uidInfo?.words?.get(0) == 0x12345678L })

        // A new selection reads the UID again; its frame comes split across two reads. (Requests still
        // under way, such as one from a start that found a selection already made, end first.)
        AppHost.run(1000)
        // Clearing here makes the R_UID count below cover only the requests of the new selection.
        standIn.clearReceived()
        standIn.setUid(0x0A0B0C0D, 2, 3, 4, 5, 1)
        standIn.fault(Fault.SPLIT, "A_UID")
        WorkingDeviceSelectionState.select("AUTONICA", null)
        assertTrue("UID read again", AppHost.runUntil(5000) { AutonicaBluetoothProtocol.uidInfo?.words?.get(0) == 0x0A0B0C0DL })
        // A single R_UID shows the reassembled split frame was accepted without asking again.
        assertEquals("the split frame was read at the first request", 1, count("R_UID"))

        // A dropped link comes back after reconnectDelay (1000 ms); a UID frame with a bad body CRC is asked again.
        standIn.clearReceived()
        // The fault is armed before the drop, so it hits the UID reply read after the reconnect.
        standIn.fault(Fault.BAD_BODY_CRC, "A_UID")
        standIn.dropLink()
        assertTrue("link lost", AppHost.runUntil(3000) { BluetoothClassicManager.state == DISCONNECTED })
        // runUntil must return false for the whole 600 ms, which sits inside the 1000 ms reconnect
        // delay with margin.
        assertFalse("no reconnect before the delay", AppHost.runUntil(600) { BluetoothClassicManager.state != DISCONNECTED })
        // Reconnection only counts once the UID has been read again as well.
        assertTrue("reconnected", AppHost.runUntil(5000) {
            BluetoothClassicManager.state == CONNECTED && AutonicaBluetoothProtocol.uidInfo != null
        })
        // Two R_UID frames: the first reply fails its body CRC, so the request is sent once more.
        assertEquals(2, count("R_UID"))
    }

    @Test
    fun aDisconnectWhileTheDeviceNameIsResolvedLeavesTheLinkDown() {
        // A controller without a name: the connect worker looks it up in the scan results, under their lock.
        standIn = StandInController.attach("", "00:11:22:33:44:66")
        activity = AppHost.launch().get()
        assertTrue("index page shown", AppHost.runUntilPageShown(activity))
        // Holding the discoveredDeviceMap lock keeps the connect worker blocked in its name
        // lookup, so disconnect() arrives while the connect is still under way.
        synchronized(ReflectionHelpers.getField<Any>(BluetoothClassicManager, "discoveredDeviceMap")) {
            assertTrue(BluetoothClassicManager.connect("00:11:22:33:44:66"))
            // The 300 ms sleep gives the worker time to reach the lock before the disconnect.
            Thread.sleep(300)
            BluetoothClassicManager.disconnect()
        }
        // After the lock is released, the state stays DISCONNECTED for 1500 ms, so the worker does
        // not complete the connect it had started.
        assertFalse("no link after the disconnect", AppHost.runUntil(1500) { BluetoothClassicManager.state != DISCONNECTED })
    }

    @Test
    fun aModeSwitchIsConfirmedAndAnIgnoredOneIsRetriedThenFails() {
        // launchConnected returns an activity and a controller that are already linked, so the
        // discovery steps are skipped.
        val (launched, controller) = AppHost.launchConnected()
        activity = launched
        standIn = controller

        // The page change waits on the controller confirming the M_Set/M_Work mode before
        // second.xml is shown.
        activity.navigateToWithExpectedMode("second.xml", bytes("M_Set", "M_Work"))
        assertTrue("page follows the confirmed mode", AppHost.runUntil(5000) { activity.currentPage == "page/second.xml" })
        assertEquals(ModeManager.State.CONFIRMED, ModeManager.status.value.state)

        // Ignoring M_Set means the mode is never confirmed, so ModeManager uses up its retries.
        standIn.ignored += "M_Set"
        standIn.clearReceived()
        val failed = AtomicInteger()
        ModeManager.setExpectedMode(bytes("M_Set", "M_Stop"), onFailed = { failed.incrementAndGet() })
        assertTrue("failed", AppHost.runUntil(8000) { failed.get() == 1 })
        // Running on after the failure shows that no further M_Set goes out and onFailed is not
        // called a second time.
        AppHost.run(1200)
        assertEquals("sent once and retried modeRetries (3) times", 4, count("M_Set"))
        assertEquals(ModeManager.State.ERROR, ModeManager.status.value.state)
        assertEquals(1, failed.get())
    }

    @Test
    fun aConfirmedWriteIsRetriedUntilEchoedAndAFlashObjectIsReadBackPastABadCrc() {
        val (launched, controller) = AppHost.launchConnected()
        activity = launched
        standIn = controller

        // A confirmed write is sent again until the controller echoes it, and fails after commandRetries (3) resends.
        val confirmed = AtomicInteger()
        val failed = AtomicInteger()
        standIn.ignored += "Reg_Info_COM"
        // Appends the value byte 7 after the command code; confirmation requires the controller to
        // echo this frame.
        CommandTransactionManager.send(bytes("Reg_Info_COM") + 7, confirmed = { confirmed.incrementAndGet() })
        // Un-ignoring only after the first send arrives guarantees that send goes unanswered, so
        // any confirmation must come from a resend.
        assertNotNull(standIn.awaitFrame("Reg_Info_COM"))
        standIn.ignored -= "Reg_Info_COM"
        assertTrue("echoed", AppHost.runUntil(3000) { confirmed.get() == 1 })
        // Two frames: the ignored first send and the resend that was echoed.
        assertEquals(2, count("Reg_Info_COM"))

        standIn.ignored += "Reg_Info_COM"
        standIn.clearReceived()
        // A different value byte (8), with the command still ignored, so this transaction can only
        // fail.
        CommandTransactionManager.send(bytes("Reg_Info_COM") + 8, failed = { failed.incrementAndGet() })
        assertTrue("failed", AppHost.runUntil(3000) { failed.get() == 1 })
        assertEquals(4, count("Reg_Info_COM"))

        val written = AtomicReference<FlashManager.Result>()
        // The result arrives through a callback, possibly off the test thread, so it is kept in an
        // AtomicReference.
        FlashManager.write(FlashManager.ObjectType.OWNER, "owner@example.com".toByteArray()) { written.set(it) }
        assertTrue(AppHost.runUntil(3000) { written.get() != null })
        assertEquals(FlashManager.Status.SUCCESS, written.get().status)
        // The controller's OWNER flash object holds exactly the bytes written.
        assertArrayEquals("owner@example.com".toByteArray(), standIn.flash[FlashManager.ObjectType.OWNER])

        standIn.clearReceived()
        // The fault is armed on OW, yet the read still succeeds after two OR frames, because the
        // corrupted one is requested again.
        standIn.fault(Fault.BAD_BODY_CRC, "OW")
        val read = AtomicReference<FlashManager.Result>()
        FlashManager.read(FlashManager.ObjectType.OWNER) { read.set(it) }
        assertTrue(AppHost.runUntil(3000) { read.get() != null })
        assertEquals(FlashManager.Status.SUCCESS, read.get().status)
        assertEquals("owner@example.com", String(read.get().data!!))
        assertEquals("read again after the bad body CRC", 2, count("OR"))
    }
}
