// Stand-in for ExoPlayer 2 (no reachable registry serves it): the members this project calls.
package com.google.android.exoplayer2.upstream

interface DataSource {
    interface Factory
}

/**
 * userAgent is unused here; ExoPlayer's factory sends it as the User-Agent header.
 */
class DefaultHttpDataSourceFactory(userAgent: String) : DataSource.Factory
