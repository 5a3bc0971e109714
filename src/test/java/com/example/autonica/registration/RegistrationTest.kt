/*
 * Walks device, dealer and owner registration against StandInServer and a StandInController. The
 * served index page holds a bluetooth search element, one button per clickAction stacked in 9%
 * steps, and named input fields. Tests tap rows and buttons by coordinates and wait for
 * WarningWindowManager to open each named window. Setup selects the AUTONICA working device before
 * launch; teardown finishes the activity, detaches the controller and closes any open window.
 */
package com.example.autonica.registration

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.example.autonica.MainActivity
import com.example.autonica.bluetooth.BluetoothDeviceRegistry
import com.example.autonica.bluetooth.BluetoothSearchController
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.protocol.FlashManager
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInController
import com.example.autonica.stubs.StandInServer
import com.example.autonica.ui.WarningWindowManager
import com.example.autonica.ui.elements.TextInputValues
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.file.Files

/**
 * Jobs 14-17 through a page shown by MainActivity: a bluetoothSearch element, the input fields and
 * one button per clickAction, against the stand-in server and the stand-in controller.
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private lateinit var controller: StandInController
    private lateinit var host: ActivityController<MainActivity>
    private val activity get() = host.get()
    private val server: StandInServer get() = AppHost.server!!
    /**
     * Formats the controller's UID bytes as uppercase two-digit hex, the key the server stores
     * devices under; masking keeps a negative byte such as -1 as "FF" rather than a sign-extended
     * value.
     */
    private val uid get() = controller.uid.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    @Before
    fun attach() {
        AppHost.serve(contentWithRegistrationPage())
        controller = StandInController.attach("AUTONICA-1", MAC)
        WorkingDeviceSelectionState.select("AUTONICA", null)
    }

    @After
    fun detach() {
        AppHost.finish()
        // Lets the finishing activity settle before the controller goes away.
        AppHost.run(300)
        controller.detach()
        WarningWindowManager.close()
    }

    /** Shows the page and taps the controller's row in the search list (it is the only one listed). */
    private fun launchAndSelectController() {
        host = AppHost.launch()
        assertTrue("page shown", AppHost.runUntilPageShown(activity))
        assertTrue(AppHost.runUntil { BluetoothSearchController.uiState.value.devices.any { it.address == MAC } })
        val density = activity.resources.displayMetrics.density
        // The offsets are in dp and scaled by density, so the tap hits the first row at any screen
        // density.
        touch(30 * density, 85 * density)
    }

    private fun touch(x: Float, y: Float) = AppHost.press(activity.window.decorView, x, y)

    private fun awaitWindow(name: String) =
        assertTrue("window $name (open: ${WarningWindowManager.currentWindow})", AppHost.runUntil { WarningWindowManager.isOpen(name) })

    /** Taps the button of [action] (their row on the page, see BUTTONS). */
    private fun tap(action: String) {
        // Closing the open window first lets the tap reach the page button.
        WarningWindowManager.close()
        AppHost.run(100)
        val view = activity.window.decorView
        // Button i spans y = 9i + 1 to 9i + 9 percent, so 9i + 5 is its middle (e.g.
        // deviceMacUpdateConfirm, i = 1, at 14%); x 0.75 is the middle of 55..95%.
        touch(view.width * 0.75f, view.height * (BUTTONS.indexOf(action) * 9 + 5) / 100f)
    }

    /** Leaving the search page and coming back looks the connected controller up again. */
    private fun reopenSearchPage() {
        activity.navigateTo("second.xml")
        assertTrue(AppHost.runUntil { activity.currentPage == "page/second.xml" && !activity.loading })
        activity.navigateTo("back")
        assertTrue(AppHost.runUntil { activity.currentPage == "page/index.xml" && !activity.loading })
    }

    @Test
    fun aSearchPageSelectsABondedControllerRemembersItAndRemovesItsPairing() {
        host = AppHost.launch()
        assertTrue("page shown", AppHost.runUntilPageShown(activity))
        activity.navigateTo("search.xml")
        assertTrue(AppHost.runUntil { activity.currentPage == "page/search.xml" && !activity.loading })
        assertTrue(AppHost.runUntil { BluetoothSearchController.uiState.value.devices.any { it.address == MAC } })
        val density = activity.resources.displayMetrics.density
        touch(30 * density, 85 * density)
        // Selecting the row also makes BluetoothDeviceRegistry remember the MAC under the AUTONICA
        // prefix.
        assertTrue("selected", AppHost.runUntil { BluetoothSearchController.uiState.value.selectedAddresses == setOf(MAC) })
        assertEquals(setOf(MAC), BluetoothDeviceRegistry.getMacs("AUTONICA"))

        // The row's remove button, at its right end (the search fills the page's left half).
        touch(activity.window.decorView.width / 2 - 60 * density, 127 * density)
        // Removing the row also removes the bond with the controller.
        assertEquals(BluetoothDevice.BOND_NONE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).bondState)
    }

    @Test
    fun newControllerIsCreatedThenItsMacUpdatedAndAMacConflictReported() {
        controller.setUid(0x1111, 0x2222, 0x3333, 0x413, 0x1001, 1) // unknown to the server
        launchAndSelectController()
        // A UID the server does not know leads the app to offer creating the device.
        awaitWindow("device_create_confirm")
        tap("deviceCreateConfirm")
        awaitWindow("device_registration_success")
        assertEquals(MAC, server.device(uid)!!["mac"])
        assertEquals(MAC, BluetoothSearchController.uiState.value.serverConfirmedAddress)
        assertArrayEquals("registered UID kept for the pair check", controller.uid, RegisteredPairStore.getRegisteredUid())

        // The server now lists a different MAC for this UID, so the next lookup asks whether to
        // update it.
        server.putDevice(uid, OTHER_MAC, null)
        reopenSearchPage()
        awaitWindow("device_mac_update_confirm")
        tap("deviceMacUpdateConfirm")
        assertTrue(AppHost.runUntil { server.device(uid)!!["mac"] == MAC })

        server.putDevice(uid, OTHER_MAC, null)
        // A second device (24 bytes, "AB" repeated) already holds this MAC, so the update is
        // refused with a conflict window and the server keeps OTHER_MAC.
        server.putDevice("AB".repeat(24), MAC, null)
        reopenSearchPage()
        awaitWindow("device_mac_update_confirm")
        tap("deviceMacUpdateConfirm")
        awaitWindow("device_mac_conflict")
        assertEquals(OTHER_MAC, server.device(uid)!!["mac"])
    }

    @Test
    fun dealerIsRegisteredWithAnEmailCodeOnTheServerAndInFlash() {
        server.putDevice(uid, MAC, "RC-550")
        launchAndSelectController()
        // Waits until the dealer registration is bound to this controller's UID.
        assertTrue(AppHost.runUntil { BluetoothSearchController.currentDealerRegistrationUid() == uid })

        TextInputValues.set("registration_email", DEALER_EMAIL)
        tap("registrationEmailCodeRequest")
        awaitWindow("owner_authorization_code_sent")
        val code = server.lastCodeFor(DEALER_EMAIL)!!
        // Picks a code certain to differ from the one sent, so verification must fail first.
        TextInputValues.set("registration_code", if (code == "0000") "1111" else "0000")
        tap("registrationEmailCodeVerify")
        awaitWindow("owner_authorization_invalid_code_4")
        TextInputValues.set("registration_code", code)
        tap("registrationEmailCodeVerify")
        awaitWindow("dealer_registration_confirm")

        TextInputValues.set("dealer_company", "Dealer Ltd")
        TextInputValues.set("dealer_contact_name", "Ann Dealer")
        TextInputValues.set("dealer_phone", "+1 555 0100")
        tap("dealerRegisterConfirm")
        awaitWindow("dealer_flash_write_confirm")
        // The server records the dealer email before the flash write is offered.
        assertEquals(DEALER_EMAIL, server.device(uid)!!["dealer_email"])
        tap("dealerFlashWriteConfirm")
        awaitWindow("dealer_registration_success")
        // The DILER flash object holds the email as UTF-8 bytes.
        assertEquals(DEALER_EMAIL, controller.flash[FlashManager.ObjectType.DILER]?.toString(Charsets.UTF_8))
        assertTrue(BluetoothSearchController.uiState.value.dealerFlashVerified)
    }

    @Test
    fun ownerCodeIsVerifiedAndTheEmailKeptAfterARestartAndAnEmptyEmailIsRefused() {
        server.putDevice(uid, MAC, "RC-550")
        launchAndSelectController()
        assertTrue(AppHost.runUntil { BluetoothSearchController.currentConfirmedRegistrationUid() == uid })

        TextInputValues.set("owner_email", "")
        tap("ownerAuthorizationCodeRequest")
        awaitWindow("owner_authorization_email_required")
        // The empty email is refused before any code is requested from the server.
        assertNull(server.lastCodeFor(""))

        TextInputValues.set("owner_email", OWNER_EMAIL)
        // Gives the new field value time to be taken up before the button reads it.
        AppHost.run(300)
        tap("deviceRegistrationEmailCodeRequest")
        awaitWindow("owner_authorization_code_sent")
        TextInputValues.set("owner_authorization_code", server.lastCodeFor(OWNER_EMAIL)!!)
        AppHost.run(300)
        tap("deviceRegistrationEmailCodeVerify")
        awaitWindow("owner_authorization_verified")
        // Authorising writes the owner email into the controller's OWNER flash object.
        tap("ownerAuthorize")
        assertTrue(AppHost.runUntil { controller.flash[FlashManager.ObjectType.OWNER]?.toString(Charsets.UTF_8) == OWNER_EMAIL })

        // After a restart the field is filled from autonica.ini in filesDir, not from the
        // controller or the server.
        AppHost.finish()
        host = AppHost.launch()
        assertTrue(AppHost.runUntilPageShown(activity))
        assertEquals(OWNER_EMAIL, TextInputValues.get("owner_email"))
        assertTrue(File(activity.filesDir, "autonica.ini").readText().contains("email=$OWNER_EMAIL"))
    }

    private companion object {
        const val MAC = "00:11:22:33:44:55"
        const val OTHER_MAC = "66:77:88:99:AA:BB"
        const val DEALER_EMAIL = "dealer@example.com"
        const val OWNER_EMAIL = "owner@example.com"
        val BUTTONS = listOf(
            "deviceCreateConfirm", "deviceMacUpdateConfirm", "registrationEmailCodeRequest", "registrationEmailCodeVerify",
            "dealerRegisterConfirm", "dealerFlashWriteConfirm", "deviceRegistrationEmailCodeRequest",
            "deviceRegistrationEmailCodeVerify", "ownerAuthorize", "ownerAuthorizationCodeRequest",
        )
        val INPUTS = listOf(
            "registration_email", "registration_code", "dealer_company", "dealer_contact_name", "dealer_phone",
            "owner_email", "owner_authorization_code",
        )
        /** stubs/content with an index page holding the search element, the inputs and the buttons. */
        fun contentWithRegistrationPage(): File {
            val folder = Files.createTempDirectory("registration-content").toFile()
            File("stubs/content").copyRecursively(folder)
            val index = File(folder, "page/index.xml")
            // The page's original protocol element is copied into the rebuilt page so it is kept.
            val protocol = Regex("<protocol[^>]*/>").find(index.readText())!!.value
            // Ten buttons of height 8 starting at 9i + 1 percent fill the right side down to 90%.
            val buttons = BUTTONS.mapIndexed { i, action ->
                """<button name="b$i" x="55" y="${i * 9 + 1}" width="40" height="8" background="#1F4FA8,100" clickAction="$action" text="$action,Roboto,30%,#FFFFFF,100,center,center,word"/>"""
            }
            // Inputs start at 52% in 6% steps, below the half-height search element on the left.
            val inputs = INPUTS.mapIndexed { i, name ->
                """<input name="$name" x="2" y="${52 + i * 6}" width="45" height="5"/>"""
            }
            // search.xml holds only a full-height search in the left half, used by the bonding
            // test.
            File(folder, "page/search.xml").writeText(
                """<page><bluetoothSearch name="search" namePrefix="AUTONICA" x="0" y="0" width="50" height="100"/></page>"""
            )
            index.writeText(
                "<page>\n$protocol\n" +
                    """<bluetoothSearch name="bluetooth_search" namePrefix="AUTONICA" x="0" y="0" width="50" height="50"/>""" + "\n" +
                    (buttons + inputs).joinToString("\n") + "\n</page>\n"
            )
            return folder
        }
    }
}
