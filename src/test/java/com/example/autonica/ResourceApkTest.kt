/*
 * Checks that the R ids used by the tests resolve to built resources: a bitmap logo with a real
 * width, a raw sound, and the app name string.
 */
package com.example.autonica

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceApkTest {

    @Test
    fun committedResourceIdsOpenTheBuiltResources() {
        val context = RuntimeEnvironment.getApplication()

        val logo = context.getDrawable(R.drawable.logo_001) as BitmapDrawable
        assertTrue(logo.bitmap.width > 0)
        val sound = context.resources.openRawResource(R.raw.camera_shutter).use { it.readBytes() }
        // The first four bytes are decoded as ASCII, since a RIFF container always begins with
        // that tag.
        assertEquals("RIFF", String(sound, 0, 4, Charsets.US_ASCII))
        assertEquals("Autonica", context.getString(R.string.app_name))
    }
}
