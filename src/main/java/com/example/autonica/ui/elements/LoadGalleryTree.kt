/*
 * Runs entirely on the IO dispatcher: two MediaStore queries feed one in-memory GalleryFolderNode
 * tree built from each item's relative path, which is then flattened depth-first into depth-tagged
 * GalleryTreeLine rows.
 */
package com.example.autonica.ui.elements

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the images and videos stored under Pictures/<rootName> and Movies/<rootName> as one
 * folder tree: the root line first, then for each folder its subfolders by name and its files
 * sorted by sortField. With no media there are no lines, not even the root. MediaStore keeps
 * folder paths only from Android 10 on, so older systems get no lines.
 */
internal suspend fun loadGalleryTree(
    context: Context,
    rootName: String,
    sortField: GallerySortField,
    descending: Boolean
): List<GalleryTreeLine> = withContext(Dispatchers.IO) {
    val root = GalleryFolderNode(rootName)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The getString and getLong calls below read these columns by position 0–5, so reordering
        // this array breaks them.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
        )
        // With no selection, each query returns the whole collection and filtering happens here; a
        // null cursor skips that collection. The first path segment is never checked, so Pictures,
        // Movies or any top-level folder merge under one root.
        listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).forEach { collection ->
            context.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // "Pictures/PhotoVideo/Camera/Photo/" belongs to root "PhotoVideo" with
                    // folders Camera and Photo below it.
                    val path = cursor.getString(2).orEmpty().trim('/').split('/')
                    // Trace: "Movies/Autonica/" trims to ["Movies", "Autonica"], which matches in
                    // any case, and leaves no folders, so the file sits directly under the root;
                    // "Autonica/" alone has one segment and is skipped.
                    if (path.size < 2 || !path[1].equals(rootName, ignoreCase = true)) continue
                    val folders = path.drop(2).filter { it.isNotEmpty() }
                    val media = GalleryMediaItem(
                        relativeFolder = folders.joinToString("/"),
                        name = cursor.getString(1).orEmpty(),
                        uri = ContentUris.withAppendedId(collection, cursor.getLong(0)),
                        mimeType = cursor.getString(3).orEmpty(),
                        sizeBytes = cursor.getLong(4),
                        dateModifiedSeconds = cursor.getLong(5)
                    )
                    // Walks or creates one node per folder: ["Camera", "Photo"] reaches root, then
                    // Camera, then Photo, and the file is added there; an empty list adds it to
                    // the root.
                    folders.fold(root) { node, name -> node.folders.getOrPut(name) { GalleryFolderNode(name) } }
                        .files.add(media)
                }
            }
        }
    }
    if (root.folders.isEmpty() && root.files.isEmpty()) return@withContext emptyList()
    val byField = when (sortField) {
        GallerySortField.DATE -> compareBy<GalleryMediaItem> { it.dateModifiedSeconds }
        GallerySortField.NAME -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
    }
    // sortedWith is stable, so files with equal dates or names keep cursor order, which puts
    // images before videos; reversed() flips only the comparator and leaves that tie order
    // unchanged.
    val order = if (descending) byField.reversed() else byField
    val lines = mutableListOf<GalleryTreeLine>()
    // Pre-order: a folder's line precedes its whole subtree, and its own files follow the
    // subfolders one level deeper, e.g. root(0), Camera(1), Camera's files(2), root's files(1).
    fun addLines(node: GalleryFolderNode, depth: Int) {
        lines.add(GalleryTreeLine(node.name, depth, isFolder = true))
        node.folders.values.forEach { addLines(it, depth + 1) }
        node.files.sortedWith(order).forEach { lines.add(GalleryTreeLine(it.name, depth + 1, isFolder = false, media = it)) }
    }
    addLines(root, 0)
    lines
}
