/*
 * Exercises buttons, sliders, indicators and the oscilloscope against a StandInController, which
 * records the frames the app sends and sends states, values and oscilloscope samples back. start
 * adds the needed command names to command.h and rewrites page/index.xml, keeping the served
 * protocol element. It then serves the content and launches a connected activity. Touches are
 * MotionEvents dispatched to the decor view at fractions of its size, with AppHost.run advancing
 * time between them. Checks read pixel colours through AppHost.colorAt, on-screen texts from the
 * Compose semantics tree, and the frames the controller received.
 */
package com.example.autonica.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.autonica.MainActivity
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Buttons, sliders, indicators and the oscilloscope against the stand-in controller (jobs 9, 10, 12). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ButtonsTest {

    @get:Rule val folder = TemporaryFolder()

    private lateinit var controller: StandInController
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        val content = folder.newFolder("content")
        File("stubs/content").copyRecursively(content)
        // Each appended define gives a command name a code. NO_SUCH gets none, which the "missing"
        // button relies on.
        File(content, "command.h").appendText(
            "\n#define LAMP 0x40\n#define ST_OFF 0x41\n#define ST_ON 0x42\n#define PUMP 0x43\n" +
                "#define SPEED 0x44\n#define S_SET 0x46\n#define LEVEL 0x47\n#define LEVEL_UP 0x48\n#define LEVEL_DOWN 0x49\n" +
                "#define SCOPE 0x4A\n"
        )
        val index = File(content, "page/index.xml")
        // The served page's protocol element is carried into the new page; the !! throws if the
        // page has none.
        val protocol = Regex("<protocol[^>]*/>").find(index.readText())!!.value
        // Positions and sizes are in percent of the window. The lamp button spans x 5 to 25 and y
        // 5 to 20, so its centre is (0.15, 0.125), the point the tests tap and sample.
        index.writeText(
            """
            <page>
                $protocol
                <oscilloscopeColors x="0" y="0" width="0" height="0" color2="#FF8000"/>
                <button name="lamp" x="5" y="5" width="20" height="15" clickCommand="LAMP" background="#404040,100">
                    <state command="LAMP,ST_OFF" clickCommand="LAMP" background="#800000,100"/>
                    <state command="LAMP,ST_ON" clickCommand="LAMP" background="#008000,100"/>
                </button>
                <button name="pump" x="30" y="5" width="20" height="15" holdCommand="PUMP" holdPeriod="200" background="#404040,100"/>
                <button name="work" x="55" y="5" width="20" height="15" clickCommand="M_Set,M_Work" clickPage="second.xml" background="#404040,100"/>
                <button name="missing" x="80" y="5" width="15" height="15" clickCommand="NO_SUCH" background="#404040,100"/>
                <slider name="speed" x="5" y="30" width="60" height="10" command="SPEED" setAttribute="S_SET" min="0" max="100" value="0"/>
                <indicator name="speedShown" x="70" y="30" width="25" height="10" command="SPEED" precision="0" unit="%"/>
                <controlIndicator x="5" y="50" width="30" height="40" command="LEVEL" plusCommand="LEVEL_UP" minusCommand="LEVEL_DOWN"
                                  linked="true" value="5" step="2" precision="0" unit="V"/>
                <oscilloscope name="scope" x="40" y="50" width="55" height="45" command="SCOPE" sampleCount="64" yMax="1000"
                              showCenter="false" traceWidth="8"/>
            </page>
            """.trimIndent()
        )
        AppHost.serve(content)
        val (shown, standIn) = AppHost.launchConnected(content = content, workingName = "AUTONICA")
        activity = shown
        controller = standIn
        // Gives the launched page half a second of clock time before any test touches it.
        AppHost.run(500)
    }

    /**
     * The activity goes before the controller: a frame still pending when a test ends (the
     * disconnect redraws the page) would leave Compose's frame clock waiting in the next test.
     */
    @After
    fun stop() {
        AppHost.finish()
        controller.detach()
        // Lets frames still pending after the finish and detach run before the next test starts.
        AppHost.run(100)
    }

    @Test
    fun buttonsSendTheirCommandsAndShowTheControllersState() {
        // A click sends the command; the state packet the controller sends back picks the look.
        assertEquals(0x800000, colorAt(0.15f, 0.125f))
        tap(0.15f, 0.125f)
        // The assertion fails if no LAMP frame arrives from the tap.
        assertNotNull(controller.awaitFrame("LAMP", 0))
        controller.sendState("LAMP", "ST_ON")
        // 0x008000 is the background of the LAMP,ST_ON state, so the colour follows the state the
        // controller reports.
        assertTrue(AppHost.runUntil(3000) { colorAt(0.15f, 0.125f) == 0x008000 })

        // A hold sends the hold command at press and every holdPeriod, and stops at release.
        controller.clearReceived()
        // The pump button spans x 30 to 50, so it is pressed at its centre. Held 700 ms with
        // holdPeriod 200, it sends at press and then at about 200, 400 and 600 ms; at least three
        // frames allows for timing slack.
        press(0.40f, 0.125f, 700)
        val held = controller.received().count { it.code == controller.code("PUMP") }
        assertTrue("hold repeats: $held", held >= 3)
        AppHost.run(600)
        // The count taken after 600 ms more without touching must equal the count at release, so
        // the repeats stopped.
        assertEquals(held, controller.received().count { it.code == controller.code("PUMP") })

        // A command name missing from command.h sends nothing.
        controller.clearReceived()
        // The centre of the "missing" button, which spans x 80 to 95.
        tap(0.875f, 0.125f)
        AppHost.run(500)
        // These are frames the app sends without any touch during the wait. Filtering them out
        // leaves only frames caused by the tap, which must be none.
        val periodic = listOf("R_Mode", "R_UID", "R_Pair", "R_AppVersion", "SPEED").map(controller::code)
        assertEquals(emptyList<String>(), controller.received().filter { it.code !in periodic }.map { it.toString() })
    }

    @Test
    fun aModeCommandSwitchesTheModeThenThePage() {
        // While M_Set is ignored, the controller does not answer it, and the page must stay on
        // index.xml.
        controller.ignored += "M_Set"
        tap(0.65f, 0.125f)
        assertNotNull(controller.awaitFrame("M_Set", controller.code("M_Work")))
        AppHost.run(200)
        assertEquals("page/index.xml", activity.currentPage)

        controller.ignored.clear()
        // Once M_Set is answered, the page switch to second.xml must follow and finish loading.
        // The controller's mode then starts with the M_Work code.
        assertTrue(AppHost.runUntil(5000) { activity.currentPage == "page/second.xml" && !activity.loading })
        assertEquals(controller.code("M_Work").toByte(), controller.mode!![0])
    }

    @Test
    fun slidersAndIndicatorsCarryValuesBothWays() {
        // Dragging the slider sends [SPEED, value, S_SET]; the indicator shows what the controller returns.
        controller.setValue("SPEED", 0f, controller.code("S_SET"))
        // The track spans x 5 to 65, so a drag to x = 0.50 sits (50 − 5) / 60 = 75% along it. On
        // the 0 to 100 range that is 75, which the next check allows within ±1.5.
        drag(0.10f, 0.50f, 0.35f)
        assertTrue(AppHost.runUntil(3000) { (controller.value("SPEED", controller.code("S_SET")) ?: 0f) > 70f })
        assertEquals(75f, controller.value("SPEED", controller.code("S_SET"))!!, 1.5f)
        val sent = controller.value("SPEED", controller.code("S_SET"))!!
        // With precision 0 and unit %, a sent value of 75.0 formats as "75%", the text the
        // indicator must show.
        assertTrue(AppHost.runUntil(3000) { "%.0f%%".format(sent) in texts() })

        // The +/− of a controlIndicator send their commands and step the value; the controller's value replaces it.
        tap(0.2375f, 0.698f)
        assertNotNull(controller.awaitFrame("LEVEL_UP", 0, 0, 0, 0, 0))
        // Starting at value 5 with step 2, plus shows "7 V" and minus below brings it back to "5
        // V".
        assertTrue(AppHost.runUntil(2000) { "7 V" in texts() })
        tap(0.2375f, 0.83f)
        assertNotNull(controller.awaitFrame("LEVEL_DOWN"))
        assertTrue(AppHost.runUntil(2000) { "5 V" in texts() })
        controller.sendValue("LEVEL", 12f)
        // Because the element is linked, the controller's value of 12 replaces the stepped value.
        assertTrue(AppHost.runUntil(2000) { "12 V" in texts() })
    }

    @Test
    fun anOscilloscopeDrawsAStreamedTraceInItsColour() {
        // color = 2 selects color2 of the oscilloscopeColors element, #FF8000. All 64 samples are
        // 300, so the trace is one flat line.
        controller.streamOscilloscope("SCOPE", ShortArray(64) { 300 }, color = 2, packetSize = 48)
        // 300 of yMax 1000 sits at 70% of the scope's height: 0.50 + 0.45 * 0.7 of the window.
        assertTrue(AppHost.runUntil(3000) { (-3..3).any { colorAt(0.6f, 0.815f, it) == 0xFF8000 } })
        // Higher up the scope no trace colour may appear, so only a line is drawn there. Each
        // check looks at seven pixel rows, dy −3 to 3, around the point, since the trace is 8
        // wide.
        assertTrue((-3..3).none { colorAt(0.6f, 0.65f, it) == 0xFF8000 })
    }

    private fun event(action: Int, downTime: Long, x: Float, y: Float) {
        val view = activity.window.decorView
        // Coordinates are fractions of the decor view's size. The shared downTime makes all events
        // of one gesture belong together.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.width * x, view.height * y, 0))
    }

    private fun press(xFraction: Float, yFraction: Float, millis: Long) {
        // Down and up carry the same downTime so they read as one press lasting millis.
        val downTime = SystemClock.uptimeMillis()
        event(MotionEvent.ACTION_DOWN, downTime, xFraction, yFraction)
        AppHost.run(millis)
        event(MotionEvent.ACTION_UP, downTime, xFraction, yFraction)
        AppHost.run(100)
    }

    private fun tap(xFraction: Float, yFraction: Float) {
        press(xFraction, yFraction, 50)
        // The extra 300 ms after release lets the click's commands and redraw run before the test
        // checks them.
        AppHost.run(300)
    }

    private fun drag(fromX: Float, toX: Float, y: Float) {
        val downTime = SystemClock.uptimeMillis()
        event(MotionEvent.ACTION_DOWN, downTime, fromX, y)
        // Ten moves 30 ms apart in equal steps, so the slider sees a drag and not a jump. For
        // example, from 0.10 to 0.50, step 5 is at 0.30.
        for (step in 1..10) {
            AppHost.run(30)
            event(MotionEvent.ACTION_MOVE, downTime, fromX + (toX - fromX) * step / 10, y)
        }
        // The pointer rests at the end point for 200 ms before it is lifted.
        AppHost.run(200)
        event(MotionEvent.ACTION_UP, downTime, toX, y)
        AppHost.run(300)
    }

    private fun colorAt(xFraction: Float, yFraction: Float, dy: Int = 0) = AppHost.colorAt(activity, xFraction, yFraction, dy)

    /** The texts on screen, from the semantics of the window's composition. */
    private fun texts(): List<String> {
        // Searches depth first for the first view that is a Compose root; returns null if none is
        // found.
        fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        // Unmerged semantics keep each text node separate; texts come parent first, then children
        // in order.
        fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::collect)
        // Returns an empty list when the window holds no Compose root.
        return root(activity.window.decorView)?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }
}
