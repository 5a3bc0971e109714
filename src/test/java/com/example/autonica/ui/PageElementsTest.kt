/*
 * Drives MainActivity under Robolectric against pages written for each test. serve copies the
 * sample content into a temporary folder and replaces its index page with the sample's own
 * <protocol> element plus the test's elements. A test may add files to that copy before AppHost
 * serves it. Each test then launches, taps at fractions of the window or of the latest dialog, and
 * types through the Compose view's input connection. It checks the outcome in app stores, in files
 * under filesDir and in pixels of the drawn window, at coordinates that follow from the top-level
 * elements' x, y, width and height, given as percentages of the screen. After each test the
 * activity is torn down, any attached controller is detached, and the sample content is served
 * again.
 */
package com.example.autonica.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.example.autonica.MainActivity
import com.example.autonica.bluetooth.BluetoothClassicManager
import com.example.autonica.bluetooth.WorkingDeviceSelectionState
import com.example.autonica.registration.RegisteredPairStore
import com.example.autonica.state.UserTableStore
import com.example.autonica.stubs.AppHost
import com.example.autonica.stubs.StandInController
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Elements of jobs 6 and 25-29 on pages that MainActivity shows from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageElementsTest {

    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it afterwards; its
     * newFolder throws if the name already exists, so serve can run only once per test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Null unless a test attaches a controller, so stop() detaches only when one exists.
     */
    private var standIn: StandInController? = null
    /**
     * A getter rather than a stored value, so after relaunch it yields the new activity.
     */
    private val activity: MainActivity get() = controller.get()

    @After
    fun stop() {
        // The activity goes through pause, stop and destroy before the controller is detached.
        controller.pause().stop().destroy()
        standIn?.detach()
        // Compose's main dispatcher stalls for good if its queued run is dropped when the test ends.
        AppHost.run(300)
        // AppHost keeps its server and port between tests, so the sample folder is served again
        // here instead of this test's temporary copy, which the rule deletes.
        AppHost.serve(File("stubs/content"))
    }

    /** Serves a copy of the sample content whose index page holds its protocol and [body]. */
    private fun serve(body: String, extra: (File) -> Unit = {}) {
        val content = folder.newFolder("content")
        File("stubs/content").copyRecursively(content)
        // Only the first self-closing <protocol .../> tag of the sample index survives; the !!
        // fails the test if there is none, and the rest of that page is replaced by [body].
        val protocol = Regex("<protocol[^>]*/>").find(File(content, "page/index.xml").readText())!!.value
        File(content, "page/index.xml").writeText("<page>\n$protocol\n$body\n</page>\n")
        // Runs after the page is written and before serving, so a test can append to command.h or
        // write language files into the copy.
        extra(content)
        AppHost.serve(content)
    }

    private fun launch() {
        controller = AppHost.launch()
        // Fails unless the splash gives way within AppHost's 20-second default.
        assertTrue("index page shown", AppHost.runUntilPageShown(activity))
    }

    /**
     * The activity is destroyed and launched again on the same served content while the app's
     * files under filesDir stay, which the persistence checks rely on.
     */
    private fun relaunch() {
        controller.pause().stop().destroy()
        launch()
    }

    /**
     * Fractions of the decor view's size: on a window 1000 px tall, yFraction 0.16 lands at y 160.
     */
    private fun tap(xFraction: Float, yFraction: Float) = AppHost.tap(activity.window.decorView, xFraction, yFraction)

    /**
     * Here the fractions are of the latest dialog's own window, not of the activity's window.
     */
    private fun tapDialog(xFraction: Float, yFraction: Float) = AppHost.tap(ShadowDialog.getLatestDialog().window!!.decorView, xFraction, yFraction)

    /** Types into the focused field through the window's input connection. */
    private fun type(text: String) {
        val composeView = composeView(activity.window.decorView)!!
        // commitText with newCursorPosition 1 leaves the cursor after the committed text.
        composeView.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
        AppHost.run(200)
    }

    /**
     * A depth-first search by simple class name: the first AndroidComposeView in child order wins,
     * and null comes back if there is none.
     */
    private fun composeView(view: View): View? =
        if (view.javaClass.simpleName == "AndroidComposeView") view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeView(group.getChildAt(it)) } }

    /**
     * The decor view is drawn into a fresh ARGB bitmap of its size; dialogs live in their own
     * windows and do not appear in it.
     */
    private fun shot(view: View = activity.window.decorView): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * Counts pixels whose lowest byte, the blue channel, exceeds 0xC0 (192), so white text counts
     * and #202020 or #404040 backgrounds do not. Edges are truncated and right and bottom are
     * exclusive: on a 1000 px wide shot, 0.15 to 0.58 scans x 150 to 579.
     */
    private fun brightPixels(left: Float, top: Float, right: Float, bottom: Float): Int {
        val shot = shot()
        var count = 0
        for (x in (shot.width * left).toInt() until (shot.width * right).toInt())
            for (y in (shot.height * top).toInt() until (shot.height * bottom).toInt())
                if ((shot.getPixel(x, y) and 0xFF) > 0xC0) count++
        return count
    }

    /**
     * RGB at that point, with alpha masked off by AppHost.colorAt.
     */
    private fun colorAt(xFraction: Float, yFraction: Float) = AppHost.colorAt(activity, xFraction, yFraction)

    @Test
    fun userTableRowsAreAddedEditedDeletedAndKeptInTheFileAfterARestart() {
        // Rows of 12% of the screen from y 10%; columns: index 5-14%, label 14-59%, level 59-95%.
        // Dialogs are centred on the table (y 40%) with buttons 10% high.
        serve(
            """
            <userTable name="settings" x="5" y="10" width="90" height="60" rowHeight="20%" background="#202020"
                       text="0,Roboto,40%,#FFFFFF" lineWidth="2%" lineColor="#808080">
                <column name="number" type="index" width="10%"/>
                <column name="label" type="text" width="50%"/>
                <column name="level" type="number" width="40%" precision="1"/>
                <dialogStyle width="50%" maxWidth="100%" maxHeight="100%" tableAnchorX="50%" tableAnchorY="50%"
                             dialogAnchorX="50%" dialogAnchorY="50%" messageHeight="20%" buttonWidth="100%" buttonHeight="10%"
                             background="#404040" buttonBackground="#1F4FA8" messageText="0,Roboto,30%,#FFFFFF" buttonText="0,Roboto,40%,#FFFFFF"/>
            </userTable>
            """
        )
        launch()
        // Rows are 12% high because rowHeight 20% applies to the table's 60%, and column edges
        // come from 10%, 50% and 40% of its 90% width starting at 5%. A tap on row 1 (10-22%,
        // centre 16%), then the dialog button at y 35%, then row 2 (22-34%, centre 28%) and the
        // button again leaves two rows.
        tap(0.5f, 0.16f)
        tapDialog(0.5f, 0.35f)
        tap(0.5f, 0.28f)
        tapDialog(0.5f, 0.35f)
        assertEquals(2, UserTableStore.state("settings").value.size)

        // x 0.36 falls in the label column (14-59%) and x 0.77 in the level column (59-95%), both
        // on row 1.
        tap(0.36f, 0.16f)
        type("Pump")
        tap(0.77f, 0.16f)
        // Letters go into the number column first; the level saved below is "12.5" alone, so they
        // are not kept.
        type("abc")
        type("12.5")
        // A tap on the second row's body ends the edit; its label cell starts one without the first row's drafts.
        tap(0.09f, 0.28f)
        // The label cell of row 2 takes focus, and Enter is sent as a down and up pair straight to
        // the Compose view.
        tap(0.36f, 0.28f)
        composeView(activity.window.decorView)!!.run {
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
        AppHost.run(300)
        // Index 1 is row 2: Enter on its label leaves its level null, so row 1's "12.5" did not
        // carry over.
        assertEquals(null, UserTableStore.state("settings").value[1].values["level"])
        // A hold of 800 ms on row 2's index cell (x 0.09), followed by two dialog taps at y 45%,
        // removes that row, as the single row in the file below shows.
        AppHost.tap(activity.window.decorView, 0.09f, 0.28f, holdMillis = 800)
        tapDialog(0.5f, 0.45f)
        tapDialog(0.5f, 0.45f)

        // The rows are read from JSON under filesDir: "tables" maps the table name to an array of
        // rows, each with a "values" object keyed by column name.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "user_tables.json")
        val rows = JSONObject(file.readText()).getJSONObject("tables").getJSONArray("settings")
        assertEquals(1, rows.length())
        val values = rows.getJSONObject(0).getJSONObject("values")
        assertEquals("Pump", values.getString("label"))
        // The number is read back as the string "12.5".
        assertEquals("12.5", values.getString("level"))

        val saved = file.readText()
        // A relaunch must not rewrite the file: its text stays exactly the same.
        relaunch()
        assertEquals(saved, file.readText())
        // Row 1's label area (y 11-21%) shows white text, and row 2's area (y 23-33%) shows none
        // after the deletion.
        assertTrue("the label is drawn", brightPixels(0.15f, 0.11f, 0.58f, 0.21f) > 0)
        assertEquals(0, brightPixels(0.15f, 0.23f, 0.58f, 0.33f))

        // A file that can't be read is kept aside, not replaced by the next edit.
        file.writeText(saved.dropLast(1))
        relaunch()
        tap(0.5f, 0.16f)
        tapDialog(0.5f, 0.35f)
        // After the relaunch the table starts empty: one tap on row 1 and one on the dialog give a
        // single row.
        assertEquals(1, UserTableStore.state("settings").value.size)
        // Exactly one file whose name starts with user_tables.json.unread must sit beside it,
        // holding the damaged text unchanged; single() fails on none or several.
        assertEquals(saved.dropLast(1), file.parentFile!!.listFiles()!!.single { it.name.startsWith("user_tables.json.unread") }.readText())
    }

    @Test
    fun anInputsValueIsReadByTheButtonWhoseActionNeedsIt() {
        serve(
            """
            <input name="owner_email" x="5" y="10" width="60" height="12" background="#202020,100" inputType="email"/>
            <button name="request" x="5" y="40" width="30" height="15" background="#1F4FA8,100" clickAction="deviceRegistrationEmailCodeRequest"/>
            """
        )
        launch()
        // (0.07, 0.42) lies inside the button (x 5-35%, y 40-55%), and its colour is read while
        // the email field is still empty.
        val grayed = colorAt(0.07f, 0.42f)
        // A tap inside the input, which spans x 5-65%, y 10-22%.
        tap(0.3f, 0.16f)
        type("owner@example.com")
        // Once an email is typed, the button shows its own background colour, which it did not
        // show before.
        assertEquals(0x1F4FA8, colorAt(0.07f, 0.42f))
        assertTrue(grayed != 0x1F4FA8)
    }

    @Test
    fun controllerPacketsSwitchTheContainerOpenTheWarningAndFillTheRegulatorInfo() {
        // The defines appended to command.h give the switch states' names the codes 0x40, 0x41 and
        // 0x42, and the language line adds the text for regulator_info_dfm.
        serve(
            """
            <switchContainer name="door" x="5" y="5" width="20" height="20">
                <state command="Door,Door_Closed" default="true">
                    <container x="0" y="0" width="100" height="100" background="#AA0000,100"/>
                </state>
                <state command="Door,Door_Open">
                    <container x="0" y="0" width="100" height="100" background="#00AA00,100"/>
                </state>
            </switchContainer>
            <regulatorInfoConfig protocol1="LIN" linType2="2.1" speedL="L" speedH="H" errorMechanical="Mech"/>
            <regulatorComInfo x="30" y="5" width="60" height="40">
                <text x="0" y="0" width="100" height="15" text="x,Roboto,4%,#FFFFFF,100,left,top,word"/>
            </regulatorComInfo>
            <warning name="pair_mismatch" width="50" height="50" background="#303030,100">
                <button x="10" y="60" width="80" height="30" background="#1F4FA8,100" clickPage="warning:close"/>
            </warning>
            """
        ) { content ->
            File(content, "command.h").appendText("#define Door 0x40\n#define Door_Open 0x41\n#define Door_Closed 0x42\n")
            File(content, "lang/en.txt").appendText("regulator_info_dfm=DFM {value}%\n")
        }
        val app = RuntimeEnvironment.getApplication()
        // The pair store is initialized and a registered UID saved before launch; the assertion
        // below expects the controller's UID to differ from it.
        RegisteredPairStore.initialize(app)
        RegisteredPairStore.saveRegisteredUid(ByteArray(24))
        // Attached before launch so the bonded device exists when the app starts; the working name
        // selected below, AUTONICA, is shorter than the device's name AUTONICA-1.
        standIn = StandInController.attach("AUTONICA-1", "00:11:22:33:44:55")
        launch()
        WorkingDeviceSelectionState.select("AUTONICA", null)
        assertTrue("connected", AppHost.runUntil { BluetoothClassicManager.state == BluetoothClassicManager.State.CONNECTED })
        // (0.1, 0.1) lies in the switch container (x 5-25%, y 5-25%), where the default
        // Door_Closed state paints red.
        assertEquals(0xAA0000, colorAt(0.1f, 0.1f))

        // With the defines above, this goes out as the plain packet 0x40 0x41.
        standIn!!.sendState("Door", "Door_Open")
        assertTrue(AppHost.runUntil(3000) { colorAt(0.1f, 0.1f) == 0x00AA00 })

        // The regulator info area spans x 30-90%, y 5-45% and has no bright pixel before its
        // packet arrives.
        assertEquals(0, brightPixels(0.3f, 0.05f, 0.9f, 0.45f))
        // The bytes after the Reg_Info_COM code go out unchanged in one plain packet; bright
        // pixels afterwards mean the text element was filled.
        standIn!!.sendState(standIn!!.code("Reg_Info_COM"), 1, 0xA2, 7, 0x02, 55)
        assertTrue(AppHost.runUntil(3000) { brightPixels(0.3f, 0.05f, 0.9f, 0.45f) > 0 })

        assertTrue("the UID that differs from the registered one opens the warning",
            AppHost.runUntil(5000) { WarningWindowManager.isOpen("pair_mismatch") })
        AppHost.run(300)
        // The warning is 50% high and centred in its dialog window, so it spans 25-75%. Its button
        // covers 60-90% of the warning (centre 75%), which puts it at 25 + 0.75 × 50 = 62.5%.
        tapDialog(0.5f, 0.625f)
        assertEquals(null, WarningWindowManager.currentWindow)
    }

    @Test
    fun languageMenuSwitchesTheTextsAndTheChoiceSurvivesARestart() {
        // The German file gives the language a name and a text for the title's @start_title key.
        serve(
            """
            <text name="title" x="5" y="5" width="90" height="20" text="@start_title,Roboto,6%,#FFFFFF,100,left,top,word"/>
            <languageMenu x="5" y="30" width="45" height="70"/>
            """
        ) { content -> File(content, "lang/de.txt").writeText("language_name=Deutsch\nstart_title=Bedienfeld\n") }
        launch()
        // The top quarter of a screenshot, which covers the title at y 5-25%.
        fun title() = shot().let { Bitmap.createBitmap(it, 0, 0, it.width, it.height / 4) }
        val english = title()
        // A tap inside the language menu (x 5-50%, y 30-100%), after which the title's pixels must
        // differ.
        tap(0.2f, 0.48f)
        val german = title()
        assertTrue("the title changed", !german.sameAs(english))

        relaunch()
        // After the relaunch the title must draw exactly as it did in German, so the choice was
        // stored.
        assertTrue("the choice is kept", title().sameAs(german))
    }
}
