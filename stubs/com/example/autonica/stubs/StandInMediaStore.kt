/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: the
 * external volume's images and video collections (content://media/external/<images|video>/media)
 * as one SQLite table with _id, _display_name, relative_path, mime_type, _size, date_modified
 * (now, unless given) and is_pending. Pending items are left out of queries, as on Android 11+;
 * each item's bytes are a file under the app's cache directory, written and read through
 * openFile, and _size is taken from that file on every update. Register it with [install] before
 * the app runs.
 */
package com.example.autonica.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class StandInMediaStore : ContentProvider() {

    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL, " +
                "_display_name TEXT, relative_path TEXT, mime_type TEXT, _size INTEGER NOT NULL DEFAULT 0, " +
                "date_modified INTEGER, is_pending INTEGER NOT NULL DEFAULT 0)"
        )
        return true
    }

    /** content://media/external/images/media[/id]: the collection, and the item's row if an id is given. */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String, Array<String>> {
        val segments = uri.pathSegments
        var where = "collection = ?"
        val args = mutableListOf(segments[1])
        segments.getOrNull(3)?.let { where += " AND _id = ?"; args += it }
        if (!selection.isNullOrBlank()) {
            where += " AND ($selection)"
            args += selectionArgs.orEmpty()
        }
        return where to args.toTypedArray()
    }

    private fun file(id: String) = File(context!!.cacheDir, "media-store/$id")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues()).apply {
            put("collection", uri.pathSegments[1])
            if (!containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
                put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }
        }
        return ContentUris.withAppendedId(uri, database.insertOrThrow("files", null, row))
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        return database.query("files", projection, "$where AND is_pending = 0", args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        val ids = database.query("files", arrayOf("_id"), where, args, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }
        ids.forEach { id ->
            val row = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns.SIZE, file(id).length()) }
            database.update("files", row, "_id = ?", arrayOf(id))
        }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        database.query("files", arrayOf("_id"), where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) file(cursor.getString(0)).delete()
        }
        return database.delete("files", where, args)
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri.lastPathSegment!!)
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers a new, empty stand-in as the MediaStore of the current test. */
        fun install(): StandInMediaStore =
            Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
