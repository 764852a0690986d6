// Stand-in for ExoPlayer 2 (no reachable registry serves it): the members this project calls.
package com.google.android.exoplayer2.database

import android.content.Context

interface DatabaseProvider

/**
 * Ignores context and opens no database, unlike ExoPlayer's, which is backed by SQLite.
 */
class ExoDatabaseProvider(context: Context) : DatabaseProvider
