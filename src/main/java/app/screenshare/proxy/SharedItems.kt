/*
 * Reads what was shared to FendaRexActivity (the streams of a SEND or SEND_MULTIPLE intent) into
 * memory for the page, and loads the rest of what the page needs before it opens.
 */
package app.screenshare.proxy

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import app.fendarex.FendaRexHelper
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import net.hivetechnology.o20010_06.share.FendaRexActivity

private const val MAX_ITEMS = 10
private const val MAX_FILE_BYTES = 100L * 1024 * 1024

internal class SharedItem(val name: String, val type: String, val content: ByteArray)

/**
 * Keeps the intent's streams on [activity] as [SharedItem]s; more than 10 items or a file over
 * 100 MB throws.
 */
internal fun loadSharedItems(activity: FendaRexActivity) {
    val intent = activity.intent
    @Suppress("DEPRECATION")
    val uris = when (intent.action) {
        Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        else -> emptyList()
    }
    if (uris.size > MAX_ITEMS) {
        throw IOException("${uris.size} items shared, at most $MAX_ITEMS")
    }
    activity.sharedItems = uris.map { readItem(activity.contentResolver, it) }
}

/**
 * Loads the shared items, then reads the stored fast-share state and settings once, so that a
 * key store that cannot be used fails here and stored state that cannot be read is cleared
 * before the page asks for it.
 */
internal fun loadSharePrerequisites(activity: FendaRexActivity) {
    loadSharedItems(activity)
    val helper = FendaRexHelper(activity)
    helper.getEncryptedJson()
    helper.loadSettings()
}

private fun readItem(resolver: ContentResolver, uri: Uri): SharedItem {
    var name = uri.lastPathSegment ?: "item"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst() && !it.isNull(0)) {
            name = it.getString(0)
        }
    }
    val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    val content = input.use {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            if (out.size() + read > MAX_FILE_BYTES) {
                throw IOException("$name is larger than $MAX_FILE_BYTES bytes")
            }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }
    return SharedItem(name, resolver.getType(uri) ?: "application/octet-stream", content)
}
