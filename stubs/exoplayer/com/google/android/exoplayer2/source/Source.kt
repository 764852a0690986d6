// Stand-in for ExoPlayer 2 (no reachable registry serves it): the members this project calls.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource

class ProgressiveMediaSource private constructor(internal val uri: Uri) : MediaSource {
    /**
     * The data source factory is ignored; ExoPlayer's loads media through it.
     */
    class Factory(dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(uri)
    }
}
