package ch.renridex.drivehub.data.repository

import ch.renridex.drivehub.data.local.dao.GroupTemplateDao
import ch.renridex.drivehub.data.local.entity.GroupTemplateEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.domain.GroupTemplateExport
import ch.renridex.drivehub.domain.LauncherElement
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GroupTemplateRepository(private val dao: GroupTemplateDao) {

    fun observeTemplates(): Flow<List<GroupTemplate>> {
        return dao.observeTemplates().map { list -> list.map { it.toDomain() } }
    }

    suspend fun getTemplates(): List<GroupTemplate> {
        return dao.getTemplates().map { it.toDomain() }
    }

    suspend fun getTemplate(id: String): GroupTemplate? {
        return dao.getTemplate(id)?.toDomain()
    }

    suspend fun getTemplateByName(name: String): GroupTemplate? {
        return dao.getTemplateByName(name)?.toDomain()
    }

    suspend fun createTemplate(
        name: String,
        children: List<LauncherElement>,
        clipContent: Boolean = false,
        description: String? = null
    ): GroupTemplate {
        // The row id and the syncId are two separate random UUIDs; only the syncId is written into
        // the export JSON.
        val id = UUID.randomUUID().toString()
        val export = GroupTemplateExport(
            templateName = name,
            children = children,
            clipContent = clipContent,
            syncId = UUID.randomUUID().toString(),
            revision = 1
        )
        val jsonStr = LauncherJson.json.encodeToString(GroupTemplateExport.serializer(), export)

        val entity = GroupTemplateEntity(
            id = id,
            name = name,
            description = description,
            templateJson = jsonStr,
            syncId = export.syncId,
            revision = export.revision ?: 1
        )

        dao.insertTemplate(entity)
        return entity.toDomain()
    }

    suspend fun updateTemplate(
        id: String,
        name: String? = null,
        description: String? = null,
        children: List<LauncherElement>? = null,
        clipContent: Boolean? = null
    ) {
        // An unknown id returns silently without writing anything.
        val existing = dao.getTemplate(id) ?: return
        val export = LauncherJson.json.decodeFromString(GroupTemplateExport.serializer(), existing.templateJson)
        // The next revision comes from the entity column, not the JSON. For example, column 3
        // gives 4 even if the JSON still says 2, and a column of -5 gives -4, which is raised to
        // 1.
        val nextRev = (existing.revision + 1).coerceAtLeast(1)

        // Null arguments keep the current values, so a field cannot be cleared through this
        // method; the description works the same way.
        val updatedExport = export.copy(
            templateName = name ?: export.templateName,
            children = children ?: export.children,
            clipContent = clipContent ?: export.clipContent,
            revision = nextRev
        )
        val newJson = LauncherJson.json.encodeToString(GroupTemplateExport.serializer(), updatedExport)

        val updatedEntity = existing.copy(
            name = updatedExport.templateName,
            description = description ?: existing.description,
            templateJson = newJson,
            revision = updatedExport.revision ?: (existing.revision + 1)
        )
        dao.updateTemplate(updatedEntity)
    }

    suspend fun deleteTemplate(id: String) {
        dao.deleteTemplate(id)
    }

    suspend fun importTemplate(jsonData: String): GroupTemplate? {
        return try {
            // Any decoding or insert failure is caught, its stack trace is printed and null is
            // returned.
            val export = LauncherJson.json.decodeFromString(GroupTemplateExport.serializer(), jsonData)
            val id = UUID.randomUUID().toString()
            val entity = GroupTemplateEntity(
                id = id,
                name = export.templateName,
                description = null,
                templateJson = LauncherJson.json.encodeToString(GroupTemplateExport.serializer(), export),
                syncId = export.syncId ?: UUID.randomUUID().toString(),
                revision = export.revision ?: 1
            )

            dao.insertTemplate(entity)
            entity.toDomain()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getExportData(id: String): String {
        // A missing id yields an empty string rather than null.
        val existing = dao.getTemplate(id) ?: return ""
        return existing.templateJson
    }

    suspend fun incrementRevision(id: String) {
        val existing = dao.getTemplate(id) ?: return
        // Only the revision column rises; templateJson keeps its old revision until updateTemplate
        // rewrites it.
        dao.updateTemplate(existing.copy(revision = existing.revision + 1))
    }

    suspend fun incrementRevisionByName(name: String) {
        val existing = dao.getTemplateByName(name) ?: return
        // Same as incrementRevision, but the row is found by name.
        dao.updateTemplate(existing.copy(revision = existing.revision + 1))
    }

    suspend fun saveTemplateFromGroup(
        name: String,
        groupElement: LauncherElement,
        description: String? = null
    ): GroupTemplate? {
        // Elements without a Group config produce null and create nothing.
        val config = groupElement.config as? ElementConfig.Group ?: return null
        return createTemplate(name, config.children, config.clipContent, description)
    }

    private fun GroupTemplateEntity.toDomain(): GroupTemplate {
        // Unparsable template JSON falls back to an empty template with the stored name
        val export = runCatching {
            LauncherJson.json.decodeFromString(GroupTemplateExport.serializer(), templateJson)
        }.getOrElse {
            GroupTemplateExport(templateName = name, children = emptyList())
        }
        // The name, revision and syncId come from the entity columns; only children and
        // clipContent come from the decoded JSON.
        return GroupTemplate(
            id = id,
            name = name,
            description = description,
            children = export.children,
            clipContent = export.clipContent,
            revision = revision,
            syncId = syncId
        )
    }
}
