/*
 * Room row for one named layout with an active flag and design size, defaulting to 1280 by 720 at
 * 160 dpi.
 */
package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, an id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "layouts")
data class LayoutEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val isActive: Boolean,
    val designWidth: Int = 1280,
    val designHeight: Int = 720,
    val targetDpi: Int = 160,
    val syncId: String? = null,
    val revision: Int = 0,
    val layoutSource: String = "user"
)
