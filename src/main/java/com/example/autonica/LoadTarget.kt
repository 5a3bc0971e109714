/*
 * Passes target, timing and flags to loadPage by position, so their order must match its
 * parameters.
 */
package com.example.autonica

import com.example.autonica.xml.XmlElement

internal suspend fun MainActivity.loadTarget(
    target: String,
    timing: NavigationTiming,
    flags: LinkedHashSet<String>
): List<XmlElement> {
    return loadPage(
        target,
        timing,
        flags
    )
}
