/*
 * Stands in for the MediaStore provider under the "media" authority, keeping rows in an in-memory
 * SQLite table v and each row's bytes in a cache file named by its id. insert returns the base URI
 * with the new row id appended. Any later call on such an id URI gets that id joined onto its
 * selection by on. install registers a fresh instance for a test.
 */
package com.dorrafen.aitalk

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Plays the MediaStore provider Robolectric lacks: rows in SQLite, each row's bytes in a cache file. */
class MediaStoreFixture : ContentProvider() {
    /**
     * create(null) makes an in-memory database, so the rows disappear along with the provider;
     * only _id has a type.
     */
    private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE v(_id INTEGER PRIMARY KEY, " +
        "_display_name, mime_type, relative_path, is_pending, _size, date_modified)") }
    private fun <T> on(u: Uri, s: String?, a: Array<String>?, f: (String?, Array<String>?) -> T): T = u.lastPathSegment?.toLongOrNull()
        ?.let { f("_id=?" + (s?.let { " AND ($it)" } ?: ""), arrayOf("$it") + (a ?: arrayOf())) } ?: f(s, a)
    override fun onCreate() = true
    override fun getType(u: Uri) = "video/mp4"
    override fun insert(u: Uri, v: ContentValues?) = ContentUris.withAppendedId(u, db.insert("v", null, v))
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = on(u, s, a) { s2, a2 -> db.update("v", v, s2, a2) }
    override fun delete(u: Uri, s: String?, a: Array<String>?) = on(u, s, a) { s2, a2 -> db.delete("v", s2, a2) }
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = on(u, s, a) { s2, a2 -> db.query("v", p, s2, a2, null, null, o) }
    /**
     * The mode string goes through ParcelFileDescriptor.parseMode, so a mode that parseMode
     * rejects makes the open throw.
     */
    override fun openFile(u: Uri, m: String) = ParcelFileDescriptor.open(file(ContentUris.parseId(u)), ParcelFileDescriptor.parseMode(m))

    companion object {
        /** The bytes of row [id]. */
        fun file(id: Long) = File(RuntimeEnvironment.getApplication().cacheDir, "media-$id")

        // Each call builds a new provider with its own empty database.
        fun install() { Robolectric.buildContentProvider(MediaStoreFixture::class.java).create("media") }
    }
}
