// Stand-in for the TV provider (content://android.media.tv), the launcher's host, which is not
// rebuilt: registered under its authority by a test, it keeps the channels, preview programs, Watch
// Next programs and channel logos it is given, by id. Like the provider, it may be written from the
// app's threads while a test reads it.
package ru.rentaza.num.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Keeps rows in memory for each table, with ids from one counter shared by all tables, and serves
 * logos from temporary files; inserts, updates and deletes are serialized, while queries are not.
 */
class TvProviderStandIn : ContentProvider() {
    val tables = ConcurrentHashMap<String, MutableMap<Long, ContentValues>>()
    val logos = ConcurrentHashMap<Long, File>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { ConcurrentSkipListMap() }

    private fun rows(uri: Uri, selection: String?, args: Array<out String>?): List<Pair<Long, ContentValues>> {
        var rows = table(uri).toList()
        if (uri.pathSegments.size > 1) rows = rows.filter { it.first == uri.pathSegments[1].toLongOrNull() }
        uri.getQueryParameter("channel")?.let { ch -> rows = rows.filter { it.second.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == ch.toLong() } }
        return rows
    }

    /**
     * Selection, its arguments and the sort order are ignored here, unlike the real provider,
     * which applies them to its database query.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val rows = rows(uri, selection, args)
        val columns = projection?.toList() ?: (listOf("_id") + rows.flatMap { it.second.keySet() }.distinct())
        return MatrixCursor(columns.toTypedArray()).apply {
            rows.forEach { (id, values) -> addRow(columns.map { if (it == "_id") id else values.get(it) }) }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        table(uri)[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val rows = rows(uri, selection, args)
        rows.forEach { (id, old) -> table(uri)[id] = ContentValues(old).apply { putAll(values) } }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val rows = rows(uri, selection, args)
        rows.forEach { table(uri).remove(it.first) }
        return rows.size
    }

    /**
     * Gives null for every uri, unlike the real provider, which returns the MIME type of channels
     * or programs.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = logos.getOrPut(uri.pathSegments[1].toLong()) { File.createTempFile("logo", ".png") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers the stand-in with the resolver and the package manager, as the system has it. */
        fun install(): TvProviderStandIn {
            val provider = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication().packageManager).addOrUpdateProvider(ProviderInfo().apply {
                authority = TvContract.AUTHORITY
                packageName = "com.android.providers.tv"
                name = "com.android.providers.tv.TvProvider"
            })
            return provider
        }
    }
}
