package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the triggers table: the trigger's id and its whole definition as JSON text.
 */
@Entity(tableName = "triggers")
data class TriggerEntity(
    @PrimaryKey val id: String,
    val triggerJson: String
)
