/*
 * Builds ExoPlayer instances that stream a URL through one shared on-disk cache, so replayed
 * videos can be read from disk instead of the network. player chains an HTTP source, the cache
 * layer and a tighter buffer policy, then starts playback at once.
 */
package com.mireto.app.ui

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import java.io.File

object VCache {
    private var cache: SimpleCache? = null
    /**
     * Created lazily on first call and reused afterwards; it holds at most 400 MiB and drops the
     * least recently used data first.
     */
    private fun cache(ctx: Context): SimpleCache = cache ?: SimpleCache(
        File(ctx.cacheDir, "vcache"),
        LeastRecentlyUsedCacheEvictor(400L * 1024 * 1024),
        StandaloneDatabaseProvider(ctx),
    ).also { cache = it }

    // Player s disk cache + menším buffer.
    fun player(ctx: Context, url: String): ExoPlayer {
        // Lets a redirect between http and https be followed.
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val upstream = DefaultDataSource.Factory(ctx, httpFactory)
        // If reading from the cache fails, the request falls back to the network.
        val dataSource = CacheDataSource.Factory()
            .setCache(cache(ctx.applicationContext))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        // Buffers at least 3 s and at most 60 s, starts playing after 0.8 s and resumes after 1.5
        // s following a stall.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(3000, 60000, 800, 1500)
            .build()
        return ExoPlayer.Builder(ctx)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build().apply {
                // Returned already playing; the caller owns the player and must release it.
                setMediaItem(MediaItem.fromUri(url)); prepare(); play()
            }
    }
}
