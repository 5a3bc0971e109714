// Stand-in for Android's media store (the MediaProvider behind MediaStore, authority "media"),
// which Robolectric does not have. It keeps the rows the app inserts into MediaStore.Images /
// MediaStore.Video with their columns (display name, relative path, MIME type, pending flag), backs
// each row with a file that openFile opens in the mode asked for (a mode the platform rejects
// fails here too), and lists rows in queries.
// In tests: val store = StandInMediaStore.install(); ...; store.rows
package com.example.autonica.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.robolectric.Robolectric

class StandInMediaStore : ContentProvider() {

    /** One media entry: its content URI, its columns and the file that holds its bytes. */
    class Row(val uri: Uri, val values: ContentValues, val file: File) {
        val displayName: String? get() = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val relativePath: String? get() = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
        val pending: Boolean get() = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1
    }

    private val folder: File = Files.createTempDirectory("media-store").toFile()
    private val table = mutableListOf<Row>()
    private var nextId = 1L

    val rows: List<Row> get() = synchronized(table) { table.toList() }

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(table) {
        val id = nextId++
        val row = Row(ContentUris.withAppendedId(uri, id), ContentValues(values ?: ContentValues()), File(folder, "$id"))
        row.file.createNewFile()
        table += row
        row.uri
    }

    /**
     * Unlike Android's media store, the selection is ignored: only a row whose URI equals the
     * given one changes, so a collection URI updates nothing and returns 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(table) {
            val row = table.firstOrNull { it.uri == uri } ?: return 0
            values?.let { row.values.putAll(it) }
            1
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(table) {
        val row = table.firstOrNull { it.uri == uri } ?: return 0
        table -= row
        row.file.delete()
        1
    }

    /**
     * Unlike Android's media store, selection, its arguments and sortOrder are ignored here, and a
     * null projection gives only the ID, display name and relative path instead of all columns.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        val cursor = MatrixCursor(columns)
        rows.filter { it.uri.toString().startsWith(uri.toString()) }.forEach { row ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    BaseColumns._ID -> ContentUris.parseId(row.uri)
                    MediaStore.MediaColumns.SIZE -> row.file.length()
                    else -> row.values.get(column)
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? =
        rows.firstOrNull { it.uri == uri }?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.firstOrNull { it.uri == uri } ?: throw FileNotFoundException("No media entry $uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers a fresh, empty media store as the provider of MediaStore's authority. */
        fun install(): StandInMediaStore = Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
