/*
 * The start command's launcher (README): Robolectric is the Android host here. It serves the content
 * folder (-Dautonica.content, default stubs/content) through the stand-in server, launches
 * MainActivity, which syncs it, waits until the splash has revealed the first page and writes a
 * screenshot to target/autonica-start.png.
 */
package com.example.autonica.stubs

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
        val activity = AppHost.launch(File(System.getProperty("autonica.content", "stubs/content"))).get()
        check(AppHost.runUntilPageShown(activity)) { "the first page was not shown" }
        val screenshot = File("target/autonica-start.png")
        AppHost.writePng(AppHost.screenshot(activity), screenshot)
        println("Autonica: showing ${activity.currentPage}, screenshot ${screenshot.absolutePath}")
    }
}
