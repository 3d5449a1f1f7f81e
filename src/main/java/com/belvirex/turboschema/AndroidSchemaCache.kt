package com.belvirex.turboschema

import java.io.File
import java.io.IOException

enum class SchemaWriteFailureReason {
    DiskFull,
    WriteError
}

/**
 * Why a schema could not be cached; reason's name goes to JavaScript.
 */
data class SchemaWriteFailure(
    val reason: SchemaWriteFailureReason,
    val freeBytes: Long,
    val detail: String?
)

/**
 * The cached schema and its ETag, kept as two files under the app's cache dir.
 */
class AndroidSchemaCache(private val cacheDir: File) {

    private val schemaFile = File(cacheDir, "turbo_schema.json")
    private val etagFile = File(cacheDir, "turbo_schema.etag")

    fun getSchema(): String? = read(schemaFile)

    fun getEtag(): String? = read(etagFile)

    /**
     * The old ETag goes first, so a failed write never leaves an ETag beside a schema it doesn't
     * name. Returns null when both are stored.
     */
    fun setSchema(json: String, etag: String?): SchemaWriteFailure? {
        return try {
            etagFile.delete()
            schemaFile.writeText(json)
            etag?.let { etagFile.writeText(it) }
            null
        } catch (e: IOException) {
            val freeBytes = cacheDir.usableSpace
            val diskFull = e.message?.contains("ENOSPC") == true ||
                e.message?.contains("No space left", ignoreCase = true) == true ||
                freeBytes < json.toByteArray().size
            SchemaWriteFailure(
                if (diskFull) SchemaWriteFailureReason.DiskFull else SchemaWriteFailureReason.WriteError,
                freeBytes,
                e.message
            )
        }
    }

    fun clear() {
        schemaFile.delete()
        etagFile.delete()
    }

    private fun read(file: File): String? = if (file.isFile) file.readText() else null
}
