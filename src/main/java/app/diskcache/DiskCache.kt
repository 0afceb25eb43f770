/*
 * Adapts a DiskLruCache to the Cache interface: every caller key is hashed before it reaches the
 * core, and each entry holds two files, metadata at index 0 and data at index 1. EditorImpl and
 * SnapshotImpl wrap the core's editors and snapshots, expose both files as Paths, and convert into
 * each other. A null from the core's get or edit is passed on as null.
 */
package app.diskcache

import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

/** Cache implementation backed by a [DiskLruCache]. */
class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    dispatcher: CoroutineDispatcher,
) : Cache {
    private companion object {
        const val METADATA_INDEX = 0
        const val DATA_INDEX = 1
    }

    /**
     * valueCount of 2 must match the two file indexes above, or file(DATA_INDEX) would fall
     * outside each entry.
     */
    private val core = DiskLruCache(
        fileSystem = fileSystem,
        directory = directory,
        maxSize = maxSize,
        cleanupDispatcher = dispatcher,
        journalEntryCount = 3,
        valueCount = 2,
    )

    /**
     * SHA-256 hex maps any key, whatever its length or characters, to exactly 64 lowercase hex
     * characters.
     */
    private fun keyFor(key: String): String = key.encodeUtf8().sha256().hex()

    override fun get(key: String): Cache.Snapshot? =
        core.get(keyFor(key))?.let(::SnapshotImpl)

    override fun edit(key: String): Cache.Editor? =
        core.edit(keyFor(key))?.let(::EditorImpl)

    private class EditorImpl(private val editor: DiskLruCache.Editor) : Cache.Editor {
        override val metadata: Path get() = editor.file(METADATA_INDEX)
        override val data: Path get() = editor.file(DATA_INDEX)
        override fun snapshot(): Cache.Snapshot? = editor.snapshot()?.let(::SnapshotImpl)
        override fun abort() = editor.abort()
    }

    private class SnapshotImpl(private val snapshot: DiskLruCache.Snapshot) : Cache.Snapshot {
        override val metadata: Path get() = snapshot.file(METADATA_INDEX)
        override val data: Path get() = snapshot.file(DATA_INDEX)
        override fun edit(): Cache.Editor? = snapshot.edit()?.let(::EditorImpl)
        override fun close() = snapshot.close()
    }
}
