/*
 * Room row holding a named group template whose content is kept as one JSON string.
 */
package ch.renridex.drivehub.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "group_templates")
data class GroupTemplateEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val description: String? = null,
    val templateJson: String,
    val syncId: String? = null,
    val revision: Int = 0
)
