/*
 * Room row caching synced and plain lyrics for one track, keyed by mediaKey, with artist, title
 * and album stored alongside.
 */
package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Either lyrics column may be null, and timestamp defaults to the build time.
 */
@Entity(tableName = "lyrics_cache")
data class LyricsCacheEntity(
    @PrimaryKey val mediaKey: String,
    val artist: String,
    val title: String,
    val album: String?,
    val syncedLyrics: String?,
    val plainLyrics: String?,
    val timestamp: Long = System.currentTimeMillis()
)
