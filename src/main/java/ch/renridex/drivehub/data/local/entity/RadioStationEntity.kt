package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Row of the radio_stations table. Leaving id at 0 lets the database generate the key on insert.
 * listId names the list the station belongs to: a country code, or "MY" for the user's own list.
 */
@Serializable
@Entity(tableName = "radio_stations")
data class RadioStationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val streamUrl: String,
    val iconPath: String? = null,
    val orderIndex: Int = 0,
    val listId: String = "CH"
)
