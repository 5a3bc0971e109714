/*
 * Keeps named tables of rows in memory, saves them all as one JSON file through AtomicFile, and
 * exposes each table's rows as a StateFlow. initialize must run first: it loads the file once and
 * seeds a flow for each stored table. The state, add, update and delete functions all run under a
 * single lock. Every change goes through replaceRows, which writes the whole file before swapping
 * the in-memory map and pushing the new list to that table's flow.
 */
package com.example.autonica.state

import android.content.Context
import androidx.core.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object UserTableStore {
    private const val FILE_NAME = "user_tables.json"
    private const val FORMAT_VERSION = 1

    private val lock = Any()
    private lateinit var file: AtomicFile
    /**
     * Immutable snapshot that is replaced as a whole on each change, never edited in place.
     */
    private var tables = mapOf<String, List<UserTableRow>>()
    /**
     * Flows are created on demand and kept even for tables with no rows, so a collector obtained
     * before the first add still sees later changes.
     */
    private val states = mutableMapOf<String, MutableStateFlow<List<UserTableRow>>>()

    fun initialize(context: Context) {
        synchronized(lock) {
            // A second call returns without rereading the file, so the first context's files
            // directory is the one used.
            if (::file.isInitialized) return
            file = AtomicFile(File(context.applicationContext.filesDir, FILE_NAME))
            tables = readFile()
            tables.forEach { (tableName, rows) ->
                states.getOrPut(tableName) { MutableStateFlow(rows) }.value = rows
            }
        }
    }

    fun state(tableName: String): StateFlow<List<UserTableRow>> = synchronized(lock) {
        checkInitialized()
        states.getOrPut(tableName) { MutableStateFlow(tables[tableName].orEmpty()) }
    }

    fun add(tableName: String, values: Map<String, String?>): UserTableRow = synchronized(lock) {
        // The id is a random UUID, and the values are copied so later edits to the caller's map do
        // not reach the stored row.
        val row = UserTableRow(UUID.randomUUID().toString(), values.toMap())
        replaceRows(tableName, tables[tableName].orEmpty() + row)
        row
    }

    fun update(tableName: String, rowId: String, transform: (UserTableRow) -> UserTableRow): Boolean =
        synchronized(lock) {
            var changed = false
            // Only rows whose id matches are transformed; an unknown table or id leaves changed
            // false, and nothing is written.
            val rows = tables[tableName].orEmpty().map { row ->
                if (row.id != rowId) row else {
                    changed = true
                    // The transformed row always keeps the original id.
                    transform(row).copy(id = row.id)
                }
            }
            if (changed) replaceRows(tableName, rows)
            changed
        }

    fun delete(tableName: String, rowId: String): Boolean = synchronized(lock) {
        val rows = tables[tableName].orEmpty()
        val filtered = rows.filterNot { it.id == rowId }
        // An unchanged size means no row had this id, so the file is left alone; if several rows
        // share the id, all of them are removed.
        if (filtered.size == rows.size) return@synchronized false
        replaceRows(tableName, filtered)
        true
    }

    private fun replaceRows(tableName: String, rows: List<UserTableRow>) {
        checkInitialized()
        // Example: with tables {a:[r1]}, replaceRows("b", [r2]) writes {a:[r1], b:[r2]}.
        val nextTables = tables.toMutableMap().apply { put(tableName, rows) }.toMap()
        // Writing comes first so that if writeFile throws, both tables and the flow keep their old
        // values and the exception reaches the caller.
        writeFile(nextTables)
        tables = nextTables
        states.getOrPut(tableName) { MutableStateFlow(emptyList()) }.value = rows
    }

    /**
     * Any read or parse error yields no tables at all. The file is then moved aside (as
     * user_tables.json.unread-<time>), so the next write does not replace the rows it holds.
     */
    private fun readFile(): Map<String, List<UserTableRow>> {
        if (!file.baseFile.isFile) return emptyMap()
        return try {
            val root = JSONObject(file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
            val result = mutableMapOf<String, List<UserTableRow>>()
            val tablesObject = root.optJSONObject("tables") ?: JSONObject()
            tablesObject.keys().forEach { tableName ->
                val rowsArray = tablesObject.optJSONArray(tableName) ?: JSONArray()
                val rows = mutableListOf<UserTableRow>()
                for (index in 0 until rowsArray.length()) {
                    val rowObject = rowsArray.optJSONObject(index) ?: continue
                    // optString gives an empty string for a missing id, so rows without a
                    // non-blank id are skipped.
                    val id = rowObject.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val valuesObject = rowObject.optJSONObject("values") ?: JSONObject()
                    rows.add(
                        UserTableRow(
                            id = id,
                            values = valuesObject.keys().asSequence().associateWith { key ->
                                if (valuesObject.isNull(key)) null else valuesObject.optString(key)
                            }
                        )
                    )
                }
                result[tableName] = rows.toList()
            }
            result
        } catch (_: Exception) {
            file.baseFile.renameTo(File(file.baseFile.path + ".unread-" + System.currentTimeMillis()))
            emptyMap()
        }
    }

    private fun writeFile(source: Map<String, List<UserTableRow>>) {
        val tablesObject = JSONObject()
        source.forEach { (tableName, rows) ->
            val rowsArray = JSONArray()
            rows.forEach { row ->
                val valuesObject = JSONObject()
                row.values.forEach { (key, value) ->
                    valuesObject.put(key, value ?: JSONObject.NULL)
                }
                rowsArray.put(JSONObject().put("id", row.id).put("values", valuesObject))
            }
            tablesObject.put(tableName, rowsArray)
        }
        val root = JSONObject()
            .put("version", FORMAT_VERSION)
            .put("tables", tablesObject)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        try {
            output.write(root)
            output.flush()
            // finishWrite commits the new file; on any exception, failWrite discards the partial
            // write, the previous file stays in place, and the error is rethrown.
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun checkInitialized() {
        check(::file.isInitialized) { "UserTableStore is not initialized" }
    }
}
