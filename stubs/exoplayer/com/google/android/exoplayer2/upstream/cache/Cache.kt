// Stand-in for ExoPlayer 2 (no reachable registry serves it): the members this project calls.
package com.google.android.exoplayer2.upstream.cache

import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.upstream.DataSource
import java.io.File

interface Cache {
    fun release()
}

interface CacheEvictor

class NoOpCacheEvictor : CacheEvictor

// Like ExoPlayer's, a folder takes one SimpleCache at a time, until release().
class SimpleCache(cacheDir: File, evictor: CacheEvictor, databaseProvider: DatabaseProvider?) : Cache {
    private val folder = cacheDir.absoluteFile

    init {
        synchronized(folders) {
            check(folders.add(folder)) { "Another SimpleCache instance uses the folder: $folder" }
        }
        folder.mkdirs()
    }

    override fun release() {
        synchronized(folders) { folders.remove(folder) }
    }

    private companion object {
        val folders = HashSet<File>()
    }
}

/**
 * Ignores both arguments, so nothing is read through or written to the cache, unlike ExoPlayer's.
 */
class CacheDataSourceFactory(cache: Cache, upstreamFactory: DataSource.Factory) : DataSource.Factory
