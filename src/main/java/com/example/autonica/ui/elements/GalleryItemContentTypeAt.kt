/*
 * Adapts a per-item content-type lambda into an index-based lookup over the given list.
 */
package com.example.autonica.ui.elements

internal class GalleryItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
