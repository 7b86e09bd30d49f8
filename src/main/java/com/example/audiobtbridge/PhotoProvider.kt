/*
 * Serves a single cached JPEG, stored as foto.jpg in the cache "ocr" folder, to whoever holds its
 * content URI. The path in the URI is ignored. fresh deletes the old file and returns the URI, the
 * camera writes through openFile, and readers then get its real name and size from query.
 */
package com.example.audiobtbridge

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Entrega de FOTO em TAMANHO PLENO.
 *
 * Um unico arquivo no cache, regravado a cada captura.
 *
 * [query] expoe nome e tamanho reais.
 */
class PhotoProvider : ContentProvider() {

    companion object {
        fun file(ctx: Context) =
            File(ctx.cacheDir, "ocr").apply { mkdirs() }.let { File(it, "foto.jpg") }

        /** Apaga a foto anterior e devolve a URI da proxima captura. */
        fun fresh(ctx: Context): Uri {
            // After this delete, query reports size 0 until the next capture writes the file.
            file(ctx).delete()
            return Uri.parse("content://${ctx.packageName}.photo/foto.jpg")
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    /**
     * Any mode containing 'w' becomes "rwt", which truncates leftover bytes. Other modes open
     * read-only, and a missing file throws FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(context!!),
            ParcelFileDescriptor.parseMode(if (mode.contains('w')) "rwt" else "r"))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        // The length is read on each query, so it reflects whatever has been written so far.
        cursor.addRow(arrayOf("foto.jpg", file(context!!).length()))
        return cursor
    }
}
