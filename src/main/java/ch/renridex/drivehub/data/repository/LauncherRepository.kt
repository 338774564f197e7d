/*
 * Keeps launcher layouts and their elements in the DAO's store and maps database entities to
 * domain objects for observers and callers. Layouts carry a syncId and a revision. Import and sync
 * match an incoming export to an existing row by syncId first and then by name, and only insert a
 * row when neither matches. Editing calls such as saveElement, deleteElement, renameLayout and
 * z-order changes bump the layout's revision after they write. ensureDefaultData seeds bundled
 * layouts from assets, and migratePlexServerUrls moves a server URL out of element configs into
 * the settings.
 */
package ch.renridex.drivehub.data.repository

import android.content.res.AssetManager
import android.util.Log

import ch.renridex.drivehub.data.local.dao.LauncherDao
import ch.renridex.drivehub.data.local.entity.ElementEntity
import ch.renridex.drivehub.data.local.entity.LayoutEntity
import ch.renridex.drivehub.data.mapper.toDomain
import ch.renridex.drivehub.data.mapper.toEntity
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.domain.LayoutExport
import ch.renridex.drivehub.domain.PageSwitchBehavior

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * All persistence goes through the DAO. The asset manager is used only by ensureDefaultData, and
 * the settings repository only by the Plex URL migration.
 */
class LauncherRepository(
    private val dao: LauncherDao,
    private val assetManager: AssetManager,
    private val settingsRepository: SettingsRepository
) {

    /** While the Plex server setting still holds the default, move a server URL stored in a plex_browser element into the settings. */
    suspend fun migratePlexServerUrls() {
        val userUrl = settingsRepository.getPlexServerUrl().first()
        if (userUrl != "https://media-server.example:443") return
        val elements = dao.getAllElements()
        var changed = false
        // Runs over every element of every layout. Elements that are not rewritten come back
        // unchanged, so migrated is always the complete list. If several elements qualify, each
        // calls setPlexServerUrl in list order.
        val migrated = elements.map { entity ->
            if (entity.type == "PLEX_BROWSER" && entity.configJson.contains("\"serverUrl\"")) {
                try {
                    val json = kotlinx.serialization.json.Json.parseToJsonElement(entity.configJson).jsonObject
                    val storedUrl = json["serverUrl"]?.jsonPrimitive?.contentOrNull
                    if (storedUrl != null && storedUrl.isNotBlank() && storedUrl != "https://media-server.example:443") {
                        settingsRepository.setPlexServerUrl(storedUrl)
                        changed = true
                        // Remove serverUrl from element config
                        val cleanedBrowser = json.filterKeys { it != "serverUrl" }
                        // The config is stored flat ({"type":"plex_browser",…}), so only the
                        // serverUrl key is dropped and every other key stays as it was.
                        entity.copy(configJson = LauncherJson.json.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), kotlinx.serialization.json.JsonObject(cleanedBrowser)))
                    } else {
                        entity
                    }
                } catch (e: Exception) {
                    // This catches a config that is not a JSON object (jsonObject throws), a
                    // serverUrl that is not a primitive (jsonPrimitive throws), and errors from
                    // the settings write.
                    entity // keep the element unchanged on any failure
                }
            } else entity
        }
        // The write happens only when at least one element changed, and it receives the whole
        // list, unchanged entities included.
        if (changed) {
            dao.insertElements(migrated)
        }
    }

    /**
     * Domain lists are compared with equals, so a database emission that maps to the same layouts
     * is not passed on.
     */
    fun observeLayouts(): Flow<List<LauncherLayout>> = dao.observeLayouts().map { list -> list.map { it.toDomain() } }.distinctUntilChanged()
    fun observeActiveLayout(): Flow<LauncherLayout?> = dao.observeActiveLayout().map { it?.toDomain() }.distinctUntilChanged()

    suspend fun getActiveLayoutEntity(): LayoutEntity? {
        return dao.getActiveLayout()
    }

    suspend fun getLayout(id: Long): LauncherLayout? {
        return dao.getLayout(id)?.toDomain()
    }

    fun observeCanvas(): Flow<Pair<LauncherLayout?, List<LauncherElement>>> {
        // The comparison ignores every other layout column. Each saveElement bumps the active
        // layout's revision through incrementRevision, and that change alone does not restart the
        // element flow below. The layout in each emitted pair is therefore the entity from the
        // last emission that passed this filter.
        return dao.observeActiveLayout()
            .distinctUntilChanged { a, b ->
                // Only react to layout metadata changes (id, name, active flag).
                a?.id == b?.id && a?.name == b?.name && a?.isActive == b?.isActive
            }
            .flatMapLatest { layoutEntity ->
                if (layoutEntity == null) {
                    // With no active layout, the flow emits a single pair of null and an empty
                    // list.
                    flowOf(Pair(null, emptyList()))
                } else {
                    // flatMapLatest cancels the previous layout's element query whenever a
                    // different layout passes the filter.
                    dao.observeElements(layoutEntity.id).map { elements ->
                        Pair(layoutEntity.toDomain(), elements.map { it.toDomain() })
                    }
                }
            }
    }

    suspend fun countLayouts(): Int = dao.countLayouts()
    suspend fun countUserLayouts(): Int = dao.countLayoutsBySource("user")

    /**
     * Seeds each bundled asset whose layout name is not yet present. Layouts already in place are
     * never overwritten, so running this on every start only adds the missing ones.
     */
    suspend fun ensureDefaultData() {
        val assetFiles = mapOf(
            "default_layout.json" to "default",
            "layout_240dpi.json" to "compact",
            "BigMeter_240.json" to "bigmeter"
        )

        // This is computed once before the loop, so a layout activated on the first iteration does
        // not change the flag for later ones.
        val activeExists = dao.getActiveLayout() != null

        // mapOf keeps insertion order, so index 0 is always default_layout.json.
        for ((index, entry) in assetFiles.entries.withIndex()) {
            try {
                val jsonString = assetManager.open(entry.key).bufferedReader().use { it.readText() }
                val layoutExport = LauncherJson.json.decodeFromString<LayoutExport>(jsonString)
                val existing = dao.getLayoutByName(entry.value)
                if (existing == null) {
                    // Example: on an empty database, "default" is synced active while "compact"
                    // and "bigmeter" are synced inactive. If any layout was already active, all
                    // three are synced inactive.
                    val makeActive = !activeExists && index == 0
                    syncLayout(layoutExport, makeActive = makeActive, nameOverride = entry.value, layoutSource = "bundled")
                }
            } catch (e: Exception) {
                // Any failure on an entry (open, parse or sync) skips that entry. The built-in
                // fallback is created only for the first asset, and only while no layout exists at
                // all.
                if (entry.key == "default_layout.json" && dao.countLayouts() == 0) {
                    createDefaultFallback()
                }
            }
        }
    }

    /**
     * Builds a minimal active layout at 1280x720, 160 dpi, revision 0, with a clock and a two-page
     * shortcuts element.
     */
    private suspend fun createDefaultFallback() {
        val layoutId = dao.insertLayoutWithActive(
            LayoutEntity(
                name = "Default",
                isActive = true,
                designWidth = 1280,
                designHeight = 720,
                targetDpi = 160,
                syncId = java.util.UUID.randomUUID().toString(),
                revision = 0,
                layoutSource = "bundled"
            )
        )

        // The clock's zIndex of 10 places it above the shortcuts element's 5.
        val clockElement = newElementEntity(
            layoutId,
            ElementType.CLOCK,
            x = 32f,
            y = 32f,
            width = 280f,
            height = 96f,
            zIndex = 10,
            config = ElementConfig.Clock()
        )

        val shortcutsElement = newElementEntity(
            layoutId,
            ElementType.SHORTCUTS,
            x = 32f,
            y = 160f,
            width = 420f,
            height = 220f,
            zIndex = 5,
            config = ElementConfig.Shortcuts(),
            pages = listOf(
                ElementPage(java.util.UUID.randomUUID().toString(), "Shortcuts A"),
                ElementPage(java.util.UUID.randomUUID().toString(), "Shortcuts B")
            )
        )

        dao.insertElement(clockElement)
        dao.insertElement(shortcutsElement)
    }

    /**
     * The name is sanitized, the revision starts at 1, and the source is "user", so
     * countUserLayouts includes it. insertLayoutWithActive is used only when the layout should be
     * active.
     */
    suspend fun createLayout(name: String, targetDpi: Int = 160, designWidth: Int = 1280, designHeight: Int = 720, makeActive: Boolean = true): Long {
        val layout = LayoutEntity(
            name = LayoutNameValidator.sanitize(name),
            isActive = makeActive,
            designWidth = designWidth,
            designHeight = designHeight,
            targetDpi = targetDpi,
            syncId = java.util.UUID.randomUUID().toString(),
            revision = 1,
            layoutSource = "user"
        )
        return if (makeActive) {
            dao.insertLayoutWithActive(layout)
        } else {
            dao.insertLayout(layout)
        }
    }

    suspend fun duplicateLayout(sourceId: Long, newName: String): Long {
        // The elements are read before the new layout is inserted. If the source id is unknown,
        // the copy falls back to 1280x720 at 160 dpi, and only elements the DAO still returns for
        // that id are copied.
        val sourceElements = dao.getElements(sourceId)
        val source = dao.getLayout(sourceId)
        // The duplicate is always inserted active, whatever the source's flag.
        val newId = dao.insertLayoutWithActive(
            LayoutEntity(
                name = LayoutNameValidator.sanitize(newName),
                isActive = true,
                designWidth = source?.designWidth ?: 1280,
                designHeight = source?.designHeight ?: 720,
                targetDpi = source?.targetDpi ?: 160,
                syncId = java.util.UUID.randomUUID().toString(),
                revision = 1,
                layoutSource = "user"
            )
        )
        // Only id and layoutId change. Pages, config and zIndex are copied as they are.
        val cloned = sourceElements.map { it.copy(id = java.util.UUID.randomUUID().toString(), layoutId = newId) }
        if (cloned.isNotEmpty()) {
            dao.insertElements(cloned)
        }
        return newId
    }

    suspend fun renameLayout(id: Long, newName: String) {
        // An unknown id makes this a no-op. The revision bump then re-reads the row, so it sees
        // the new name.
        val layout = dao.getLayout(id) ?: return
        dao.updateLayout(layout.copy(name = LayoutNameValidator.sanitize(newName)))
        incrementRevision(id)
    }

    suspend fun deleteLayout(id: Long) {
        val layout = dao.getLayout(id)
        val wasActive = layout?.isActive == true
        // Elements are deleted before their layout.
        dao.deleteElementsForLayout(id)
        dao.deleteLayout(id)
        if (wasActive) {
            // When the active layout is deleted, the first row from getAllLayouts becomes active.
            // If none remain, no layout is active.
            val nextLayout = dao.getAllLayouts().firstOrNull()
            if (nextLayout != null) {
                dao.setActiveLayout(nextLayout.id)
            }
        }
    }

    suspend fun switchActiveLayout(layoutId: Long) {
        dao.setActiveLayout(layoutId)
    }

    suspend fun switchActiveLayoutByName(name: String) {
        val layout = dao.getLayoutByName(name)
        if (layout != null) {
            dao.setActiveLayout(layout.id)
        }
    }

    /**
     * An unknown name is ignored.
     */
    suspend fun deleteLayoutByName(name: String) {
        val layout = dao.getLayoutByName(name)
        if (layout != null) deleteLayout(layout.id)
    }

    suspend fun saveElement(element: LauncherElement) {
        // The same insert call serves new and edited elements, followed by a revision bump on the
        // element's layout.
        dao.insertElement(element.toEntity())
        incrementRevision(element.layoutId)
    }

    suspend fun deleteElement(id: String) {
        // The element is read before deletion so its layoutId is still known. For an unknown id
        // the delete is issued but no revision changes.
        val element = dao.getElement(id)
        dao.deleteElement(id)
        if (element != null) incrementRevision(element.layoutId)
    }

    suspend fun getElement(id: String): LauncherElement? {
        return dao.getElement(id)?.toDomain()
    }

    suspend fun getElementByTitle(title: String): LauncherElement? {
        // Loads and maps elements from every layout and returns the first title match in DAO
        // order, or null.
        return dao.getAllElements().map { it.toDomain() }.find { it.title == title }
    }

    fun getAllLauncherElements(): Flow<List<LauncherElement>> {
        return dao.getAllElementsFlow().map { list -> list.map { it.toDomain() } }
    }

    suspend fun nextZIndex(layoutId: Long): Int {
        // Example: zIndex values 3, 5 and 9 give 10. A layout without elements gives 1.
        return (dao.getElements(layoutId).maxOfOrNull { it.zIndex } ?: 0) + 1
    }

    /**
     * Example: with zIndex values 3, 5 and 9, the element at 5 moves to 10. An element already at
     * the maximum, including one tied there, is left alone and the revision is not bumped.
     */
    suspend fun bringToFront(layoutId: Long, elementId: String) {
        val elements = dao.getElements(layoutId)
        val maxZ = elements.maxOfOrNull { it.zIndex } ?: 0
        val element = elements.find { it.id == elementId } ?: return
        if (element.zIndex == maxZ) return
        dao.insertElement(element.copy(zIndex = maxZ + 1))
        incrementRevision(layoutId)
    }

    /**
     * Example: with zIndex values 3, 5 and 9, the element at 5 moves to 2. Repeated calls can
     * drive zIndex below zero.
     */
    suspend fun sendToBack(layoutId: Long, elementId: String) {
        val elements = dao.getElements(layoutId)
        val minZ = elements.minOfOrNull { it.zIndex } ?: 0
        val element = elements.find { it.id == elementId } ?: return
        if (element.zIndex == minZ) return
        dao.insertElement(element.copy(zIndex = minZ - 1))
        incrementRevision(layoutId)
    }

    suspend fun getExportData(layoutId: Long): String {
        // An unknown id yields an empty string instead of JSON.
        val layout = dao.getLayout(layoutId) ?: return ""
        // Elements are exported with their own ids and layoutId. Both import and sync replace
        // those values.
        val elements = dao.getElements(layoutId).map { it.toDomain() }
        val exportData = LayoutExport(
            layoutName = layout.name,
            elements = elements,
            designWidth = layout.designWidth,
            designHeight = layout.designHeight,
            targetDpi = layout.targetDpi,
            syncId = layout.syncId,
            revision = layout.revision
        )
        return LauncherJson.json.encodeToString(exportData)
    }

    /**
     * Creates or reuses a layout for the export and then writes fresh copies of its elements
     * there. Unlike syncLayout, the name gets an import suffix, and makeActive takes effect only
     * when a row is inserted.
     */
    suspend fun importLayout(
        jsonData: String,
        isInitial: Boolean = false,
        makeActive: Boolean = true
    ): Long {
        val layoutExport = LauncherJson.json.decodeFromString<LayoutExport>(jsonData)
        // Example: layoutName "Road" with isInitial false becomes "Road (Imported)" before
        // sanitizing.
        val baseName = if (!isInitial) {
            "${layoutExport.layoutName} (Imported)"
        } else {
            layoutExport.layoutName
        }
        val finalName = LayoutNameValidator.sanitize(baseName)
        var newId: Long

        val hasImportedSyncId = layoutExport.syncId != null
        // A missing syncId is replaced by a new UUID, so the lookup below matches nothing, and the
        // last branch, which matches by name, decides.
        val effectiveSyncId = layoutExport.syncId ?: UUID.randomUUID().toString()
        val effectiveRevision = layoutExport.revision ?: 1

        val layoutBySyncId = dao.getLayoutBySyncId(effectiveSyncId)
        if (layoutBySyncId != null) {
            // A layout found by syncId is reused as it is. Its name, size, dpi and revision are
            // not updated, and its active flag is not changed.
            newId = layoutBySyncId.id
        } else if (hasImportedSyncId) {
            newId = if (makeActive) {
                dao.insertLayoutWithActive(
                    LayoutEntity(
                        name = finalName,
                        isActive = true,
                        designWidth = layoutExport.designWidth,
                        designHeight = layoutExport.designHeight,
                        targetDpi = layoutExport.targetDpi,
                        syncId = effectiveSyncId,
                        revision = effectiveRevision,
                        layoutSource = "user"
                    )
                )
            } else {
                dao.insertLayout(LayoutEntity(
                    name = finalName,
                    isActive = false,
                    designWidth = layoutExport.designWidth,
                    designHeight = layoutExport.designHeight,
                    targetDpi = layoutExport.targetDpi,
                    syncId = effectiveSyncId,
                    revision = effectiveRevision,
                    layoutSource = "user"
                ))
            }
        } else {
            // Without an imported syncId, a layout with the same final name is reused unchanged.
            // Otherwise a row is inserted, active or inactive depending on makeActive.
            newId = dao.getLayoutByName(finalName)?.id ?: if (!makeActive) {
                dao.insertLayout(LayoutEntity(
                    name = finalName,
                    isActive = false,
                    designWidth = layoutExport.designWidth,
                    designHeight = layoutExport.designHeight,
                    targetDpi = layoutExport.targetDpi,
                    syncId = effectiveSyncId,
                    revision = effectiveRevision,
                    layoutSource = "user"
                ))
            } else {
                dao.insertLayoutWithActive(
                    LayoutEntity(
                        name = finalName,
                        isActive = true,
                        designWidth = layoutExport.designWidth,
                        designHeight = layoutExport.designHeight,
                        targetDpi = layoutExport.targetDpi,
                        syncId = effectiveSyncId,
                        revision = effectiveRevision,
                        layoutSource = "user"
                    )
                )
            }
        }

        // Every element gets a new id and the target layout id, so repeated imports never reuse
        // the exported element ids.
        val cloned = layoutExport.elements.map { it.copy(id = java.util.UUID.randomUUID().toString(), layoutId = newId) }
        // With an empty element list the call is skipped, so a reused layout keeps the elements it
        // already had.
        if (cloned.isNotEmpty()) {
            val clonedEntities = cloned.map { it.toEntity() }
            dao.updateLayoutElements(newId, clonedEntities)
        }

        return newId
    }

    /**
     * Matches like importLayout but keeps the name as given or overridden, without a suffix. Rows
     * are always inserted inactive, and activation happens afterwards through setActiveLayout.
     */
    suspend fun syncLayout(export: LayoutExport, makeActive: Boolean = true, nameOverride: String? = null, layoutSource: String = "user"): Long {
        val finalName = LayoutNameValidator.sanitize(nameOverride ?: export.layoutName)

        val hasImportedSyncId = export.syncId != null
        val effectiveSyncId = export.syncId ?: java.util.UUID.randomUUID().toString()
        val effectiveRevision = export.revision ?: 1

        Log.d("LauncherRepository", "syncLayout: '$finalName' syncId=$effectiveSyncId rev=$effectiveRevision with ${export.elements.size} elements")

        val layoutBySyncId = dao.getLayoutBySyncId(effectiveSyncId)
        val newId: Long

        if (layoutBySyncId != null) {
            // As in importLayout, a syncId match reuses the row without rewriting its metadata.
            newId = layoutBySyncId.id
        } else if (hasImportedSyncId) {
            newId = dao.insertLayout(LayoutEntity(
                name = finalName,
                isActive = false,
                designWidth = export.designWidth,
                designHeight = export.designHeight,
                targetDpi = export.targetDpi,
                syncId = effectiveSyncId,
                revision = effectiveRevision,
                layoutSource = layoutSource
            ))
        } else {
            // On a name match, the existing row takes the export's size, dpi, revision, source and
            // the new syncId.
            val existing = dao.getLayoutByName(finalName)
            newId = if (existing != null) {
                dao.updateLayout(existing.copy(
                    name = finalName,
                    designWidth = export.designWidth,
                    designHeight = export.designHeight,
                    targetDpi = export.targetDpi,
                    syncId = effectiveSyncId,
                    revision = effectiveRevision,
                    layoutSource = layoutSource
                ))
                existing.id
            } else {
                dao.insertLayout(LayoutEntity(
                    name = finalName,
                    isActive = false,
                    designWidth = export.designWidth,
                    designHeight = export.designHeight,
                    targetDpi = export.targetDpi,
                    syncId = effectiveSyncId,
                    revision = effectiveRevision,
                    layoutSource = layoutSource
                ))
            }
        }

        // Unlike importLayout, this also activates a layout that was reused by syncId or name.
        if (makeActive) {
            dao.setActiveLayout(newId)
        }

        // An empty export leaves the layout's current elements in place, because
        // updateLayoutElements is not called.
        val cloned = export.elements.map { it.copy(id = java.util.UUID.randomUUID().toString(), layoutId = newId) }
        if (cloned.isNotEmpty()) {
            dao.updateLayoutElements(newId, cloned.map { it.toEntity() })
        }

        return newId
    }

    suspend fun getLayoutBySyncIdSync(syncId: String): LayoutEntity? {
        return dao.getLayoutBySyncId(syncId)
    }

    /**
     * This is a read-then-write of the row. An unknown id is ignored.
     */
    suspend fun incrementRevision(layoutId: Long) {
        val layout = dao.getLayout(layoutId) ?: return
        dao.updateLayout(layout.copy(revision = layout.revision + 1))
    }

    companion object {
        /**
         * Builds an element entity with a new random id by default. Callers such as
         * createDefaultFallback insert it themselves.
         */
        fun newElementEntity(
            layoutId: Long,
            type: ElementType,
            x: Float,
            y: Float,
            width: Float,
            height: Float,
            zIndex: Int,
            config: ElementConfig,
            pages: List<ElementPage> = emptyList(),
            activePageIndex: Int = 0,
            behavior: PageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
            id: String = java.util.UUID.randomUUID().toString()
        ): ElementEntity {
            // Arguments are positional, so their order must match LauncherElement's constructor.
            // The fixed true fills the slot after zIndex.
            return LauncherElement(
                id,
                layoutId,
                type,
                x,
                y,
                width,
                height,
                zIndex,
                true,
                config,
                pages,
                activePageIndex,
                behavior
            ).toEntity()
        }
    }
}
