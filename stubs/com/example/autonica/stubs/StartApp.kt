/*
 * The start command's launcher (README): Robolectric is the Android host here. It serves the content
 * folder (-Dautonica.content, default stubs/content) through the stand-in server, attaches the
 * stand-in controller AUTONICA-1, launches MainActivity, which syncs it, waits until the splash has
 * revealed the first page, selects the controller as the working device, waits for the link and
 * writes a screenshot to target/autonica-start.png.
 */
package com.example.autonica.stubs

import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val controller = StandInController.attach("AUTONICA-1", "00:11:22:33:44:55")
        val activity = AppHost.launch(File(System.getProperty("autonica.content", "stubs/content"))).get()
        check(AppHost.runUntilPageShown(activity)) { "the first page was not shown" }
        WorkingDeviceSelectionState.select("AUTONICA-1", null)
        AppHost.runUntil(10_000) { BluetoothClassicManager.state == BluetoothClassicManager.State.CONNECTED }
        val screenshot = File("target/autonica-start.png")
        AppHost.writePng(AppHost.screenshot(activity), screenshot)
        println("Autonica: showing ${activity.currentPage}, Bluetooth ${BluetoothClassicManager.state}, screenshot ${screenshot.absolutePath}")
        controller.detach()
    }
}
