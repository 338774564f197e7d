/*
 * Room row caching a nullable fanart URL for each artist name.
 */
package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastUpdated defaults to the wall-clock time in milliseconds when the object is built.
 */
@Entity(tableName = "fanart_cache")
data class FanartCacheEntity(
    @PrimaryKey val artistName: String,
    val fanartUrl: String?,
    val lastUpdated: Long = System.currentTimeMillis()
)
