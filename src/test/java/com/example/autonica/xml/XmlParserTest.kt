/*
 * Checks XmlParser.parse on pages and template libraries held in memory. The parse helper passes
 * the page as page/index.xml, opens other paths from a map, throwing FileNotFoundException for
 * unknown ones, and collects restore flags. The tests cover sizes as fractions, templates and
 * their overrides, set and clone, path resolution, and the rejection of cyclic or escaping paths.
 */
package com.example.autonica.xml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.FileNotFoundException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class XmlParserTest {

    /**
     * Every path the parser asks for is looked up in [files] as it stands, and flags go into the
     * caller's list.
     */
    private fun parse(page: String, files: Map<String, String>, flags: MutableList<String> = mutableListOf()) =
        XmlParser.parse(page.byteInputStream(), "page/index.xml", { path: String ->
            files[path]?.byteInputStream() ?: throw FileNotFoundException(path)
        }, onRestoreFlags = { flags += it })

    /**
     * panel is red with two children; bluePanel takes panel and overrides only its colour.
     */
    private val library = """
        <templates>
            <container name="panel" x="0" y="0" width="100" height="100" color="#FF0000">
                <text name="title" x="10" y="20" width="50" height="10" text="Title"/>
                <button name="ok" x="0" y="50%" width="20" height="10"/>
            </container>
            <template name="bluePanel" src="panel" color="#0000FF"/>
        </templates>
    """.trimIndent()

    @Test
    fun parsesPositionsTemplatesSetsClonesInheritanceAndRestoreFlags() {
        val flags = mutableListOf<String>()
        val elements = parse(
            """
            <page restoreFlags="radio, slider">
                <container x="25" y="50%" width="50" height="40" src="/page/lib.xml/bluePanel">
                    <set name="title" text="Hello,World"/>
                    <clone name="ok" newName="cancel" x="30"/>
                </container>
            </page>
            """.trimIndent(),
            mapOf("page/lib.xml" to library),
            flags
        )

        // The attribute "radio, slider" is split at the comma with the space trimmed.
        assertEquals(listOf("radio", "slider"), flags)
        val panel = elements.single()
        // Numbers and percentages both read as hundredths: x 25 gives 0.25, y 50% gives 0.5, and
        // the page's height 40 replaces the library's 100.
        assertEquals(0.25f, panel.x, 0.0001f)
        assertEquals(0.5f, panel.y, 0.0001f)
        assertEquals(0.4f, panel.height, 0.0001f)
        assertEquals("#0000FF", panel.attributes["color"])
        val byName = panel.children.associateBy { it.attributes["name"] }
        val title = byName.getValue("title")
        // A value given in a set element keeps its comma and is not split.
        assertEquals("Hello,World", title.attributes["text"])
        assertEquals(0.1f, title.x, 0.0001f)
        // title has no colour of its own and takes its container's blue.
        assertEquals("#0000FF", title.attributes["color"])
        // The clone keeps ok's y 50% and takes the new x 30; the names below show that ok itself
        // is gone rather than kept beside cancel.
        assertEquals(0.3f, byName.getValue("cancel").x, 0.0001f)
        assertEquals(0.5f, byName.getValue("cancel").y, 0.0001f)
        assertEquals(setOf("title", "cancel"), byName.keys)
    }

    @Test
    fun resolvesTemplatePathsAndReportsCycles() {
        val files = mapOf(
            "page/lib.xml" to library,
            "page/sub/a.xml" to """<templates><container name="a" src="b.xml/b"/></templates>""",
            "page/b.xml" to """<templates><container name="b" src="sub/a.xml/a"/></templates>""",
            "page/variant.xml" to """<templates><container name="base"><button name="ok"/></container>
                <template name="variant" src="base"><clone name="ok" newName="cancel"><text name="label" src="lib.xml/panel"/></clone></template></templates>"""
        )
        // Relative paths start from the page folder: sub/../lib.xml is page/lib.xml, the same as
        // the absolute /page/lib.xml.
        val fromRelative = parse("""<page><text src="sub/../lib.xml/panel"/></page>""", files)
        // The src lists two templates separated by a comma, the first with a page/ prefix, and the
        // result is blue.
        val fromPagePrefix = parse("""<page><text src="page/lib.xml/panel, lib.xml/bluePanel"/></page>""", files)
        assertEquals(fromRelative.single().children, parse("""<page><text src="/page/lib.xml/panel"/></page>""", files).single().children)
        assertEquals("#0000FF", fromPagePrefix.single().attributes["color"])
        // An element that a variant's clone adds gets its own template too.
        val cancel = parse("""<page><container src="variant.xml/variant"/></page>""", files).single().children.single()
        // cancel's only child, label, gets panel's children title and ok through its own src.
        assertEquals(listOf("title", "ok"), cancel.children.single().children.map { it.attributes["name"] })

        // a.xml sits in page/sub but names b.xml, which resolves to page/b.xml because paths start
        // from page/, so a, b, a closes into a loop.
        val cycle = assertThrows(IllegalArgumentException::class.java) {
            parse("""<page><container src="sub/a.xml/a"/></page>""", files)
        }
        assertTrue(cycle.message, cycle.message!!.contains("Cyclic"))
        // Two steps up from page/ leave the content folder and are rejected.
        assertThrows(IllegalArgumentException::class.java) {
            parse("""<page><container src="../../lib.xml/panel"/></page>""", files)
        }
    }
}
