/*
 * Runs the editing session for one launcher layout element. load builds a draft, either a new
 * element with default geometry or an existing one from the repository, and publishes it in a
 * StateFlow; updateDraft and its helpers rewrite that draft, and save persists it. An editing path
 * of child indices aims edits at elements nested in Group configs. When the draft has pages, reads
 * and edits start from a synthetic element built from the active page, and results are written
 * back to that page only. The state stays null until load's coroutine finishes, and the editing
 * methods return early, null or empty until then.
 */
package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ch.renridex.drivehub.canbus.CanbusManager
import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.repository.TvRepository
import ch.renridex.drivehub.data.repository.VideoRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.domain.displayName
import ch.renridex.drivehub.media.MediaManager
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.ColorProfile
import ch.renridex.drivehub.obd.model.TelemetryRepository

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Three dependencies are public vals, so callers can read them straight from the view model; the
 * others are private and used only inside this class.
 */
class ElementEditorViewModel(
    private val repository: LauncherRepository,
    private val radioRepository: RadioRepository,
    private val tvRepository: TvRepository,
    private val videoRepository: VideoRepository,
    private val mediaManager: MediaManager,
    val obdRepository: ObdRepository,
    val canbusManager: CanbusManager,
    private val colorProfileRepository: ColorProfileRepository,
    val telemetryRepository: TelemetryRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Null until load publishes a state; every editing method checks this first.
     */
    private val _state = MutableStateFlow<ElementEditorState?>(null)
    val state: StateFlow<ElementEditorState?> = _state.asStateFlow()

    /**
     * The repository flow stays collected for 5 seconds after the last subscriber leaves, so a
     * quick screen change does not restart it; the list is empty until the first emission.
     */
    val radioStations = radioRepository.allStations.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList(),)

    val tvStations = tvRepository.stations.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList(),
    )

    val videos = videoRepository.videos.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList(),
    )

    /**
     * Built-in profiles always come first, with custom ones appended; the initial value is the
     * built-in list alone, so pickers have entries before the custom flow emits.
     */
    val allColorProfiles = colorProfileRepository.customProfiles
        .map { custom -> ColorProfile.builtIn + custom }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ColorProfile.builtIn,)

    /**
     * Read once when the view model is constructed, not observed as a flow.
     */
    val mediaSources = mediaManager.getSources()

    /**
     * Load a layout element to edit. [elementId] may be null/"new" to create element. Optional
     * [initialType] and [parentGroupId] define the default element type and parent group when
     * adding a child element.
     */
    fun load(
        layoutId: Long,
        elementId: String?,
        initialType: String? = null,
        parentGroupId: String? = null,
    ) {
        // Runs asynchronously, so a call to updateDraft made right after load can find a null
        // state and do nothing.
        viewModelScope.launch {
            val layout = repository.getLayout(layoutId)
            // A missing layout falls back to a 1280x720 design at 160 dpi.
            val designWidth = layout?.designWidth ?: 1280
            val designHeight = layout?.designHeight ?: 720
            val targetDpi = layout?.targetDpi ?: 160

            // Both null and the literal "new" start a fresh element.
            if (elementId == null || elementId == "new") {
                val zIndex = repository.nextZIndex(layoutId)
                // The type name is matched without regard to case, so "wifi_status" selects
                // WIFI_STATUS; a null or unknown name gives CLOCK.
                val type =
                    initialType?.let { t ->
                        ElementType.entries.find { it.name.lowercase() == t.lowercase() }
                    }
                        ?: ElementType.CLOCK
                        
                // Reads only the first value of the remote-mode setting, suspending until the flow
                // emits once.
                val isRemote = settingsRepository.getRemoteMode().first()
                val sizeMultiplier = if (isRemote) 2.0f else 1.0f
                // Scale is the smaller of the two design ratios against 1280x720 and never below
                // 1. For example, 1920x1080 gives 1.5, while 800x480 gives 0.625 and is raised to
                // 1; in remote mode at 1920x1080 the x and y offset becomes 64 * 2 * 1.5 = 192.
                val autoScale = minOf(designWidth / 1280f, designHeight / 720f).coerceAtLeast(1f)
                val defaultSize = 64f * sizeMultiplier * autoScale
                
                // These status types get a fixed square footprint instead of the wide or tall
                // defaults.
                val isSmall = type in listOf(ElementType.WIFI_STATUS, ElementType.CELLULAR_STATUS, ElementType.BLUETOOTH_STATUS)
                val isTall = designHeight > designWidth
                // Small types are 64 square, panels 300x180 (swapped to 180x300 in portrait), and
                // everything else 240x120 (120x240 in portrait), all times autoScale; width and
                // height are multiplied by the remote factor again below. A remote-mode clock on
                // 1920x1080 ends up 240 * 1.5 * 2 = 720 wide and 360 high.
                val defaultWidth = if (isSmall) 64f * autoScale else if (type == ElementType.PANEL) {
                    if (isTall) 180f * autoScale else 300f * autoScale
                } else if (isTall) 120f * autoScale else 240f * autoScale
                
                val defaultHeight = if (isSmall) 64f * autoScale else if (type == ElementType.PANEL) {
                    if (isTall) 300f * autoScale else 180f * autoScale
                } else if (isTall) 240f * autoScale else 120f * autoScale
                
                // elementId is null here, which save reads as "new element".
                _state.value =
                    ElementEditorState(
                        layoutId = layoutId,
                        elementId = null,
                        draft =
                            LauncherElement(
                                id = UUID.randomUUID().toString(),
                                layoutId = layoutId,
                                type = type,
                                x = defaultSize,
                                y = defaultSize,
                                width = defaultWidth * sizeMultiplier,
                                height = defaultHeight * sizeMultiplier,
                                zIndex = zIndex,
                                visible = true,
                                config = defaultConfig(type),
                                pages = emptyList(),
                                activePageIndex = 0,
                                pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
                            ),
                        parentGroupId = parentGroupId,
                        layoutDesignWidth = designWidth,
                        layoutDesignHeight = designHeight,
                        layoutTargetDpi = targetDpi,
                    )
            } else {
                // An existing element becomes the draft unchanged; no defaults are applied.
                val existing = repository.getElement(elementId)
                if (existing != null) {
                    _state.value =
                        ElementEditorState(
                            layoutId = layoutId,
                            elementId = elementId,
                            draft = existing,
                            parentGroupId = parentGroupId,
                            layoutDesignWidth = designWidth,
                            layoutDesignHeight = designHeight,
                            layoutTargetDpi = targetDpi,
                        )
                } else {
                    // Element not found: start a new default clock element instead
                    val zIndex = repository.nextZIndex(layoutId)
                    // This path scales by the larger ratio and applies no remote factor or
                    // initialType. For example, a 1280x1440 design gives max(1, 2) = 2, so the
                    // default clock is 240 wide, 480 high and placed at 128, 128.
                    val autoScale = maxOf(designWidth / 1280f, designHeight / 720f).coerceAtLeast(1f)
                    val defaultWidth = if (designHeight > designWidth) 120f * autoScale else 240f * autoScale
                    val defaultHeight = if (designHeight > designWidth) 240f * autoScale else 120f * autoScale
                    val defaultSize = 64f * autoScale
                    // elementId is again null, so saving this draft inserts a new element instead
                    // of updating the missing one.
                    _state.value =
                        ElementEditorState(
                            layoutId = layoutId,
                            elementId = null,
                            draft =
                                LauncherElement(
                                    id = UUID.randomUUID().toString(),
                                    layoutId = layoutId,
                                    type = ElementType.CLOCK,
                                    x = defaultSize,
                                    y = defaultSize,
                                    width = defaultWidth,
                                    height = defaultHeight,
                                    zIndex = zIndex,
                                    visible = true,
                                    config = ElementConfig.Clock(),
                                    pages = emptyList(),
                                    activePageIndex = 0,
                                    pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
                                ),
                            parentGroupId = parentGroupId,
                            layoutDesignWidth = designWidth,
                            layoutDesignHeight = designHeight,
                            layoutTargetDpi = targetDpi,
                        )
                }
            }
        }
    }

    /** Mutate the draft element. No-op if nothing is loaded yet. */
    fun updateDraft(transform: LauncherElement.() -> LauncherElement) {
        // A state without a draft is treated the same as no state.
        val current = _state.value ?: return
        val draft = current.draft ?: return
        val path = current.editingPath
        // An empty path edits the root element itself, including its pages and geometry.
        if (path.isEmpty()) {
            _state.value = current.copy(draft = draft.transform())
        } else {
            // -1 marks an element without pages, whose nested children live directly in its own
            // config.
            val activePageIndex = if (draft.pages.isNotEmpty()) draft.activePageIndex else -1
            val updatedRoot =
                if (activePageIndex == -1) {
                    // Navigate down the nested structures to modify the child element
                    updateElementInGroup(draft, path, transform)
                } else {
                    // Paged element: navigate from the active page's content and write it back to that page
                    val updatedPages = draft.pages.toMutableList()
                    // Indexes pages directly, so activePageIndex must lie within pages; setPages
                    // and setActivePage clamp it when they change it.
                    val page = updatedPages[activePageIndex]
                    // The synthetic root pairs the page's type and config, falling back to the
                    // draft's own, with the draft's geometry, and has no pages, so the group walk
                    // below treats it like an ordinary element.
                    val pageRoot =
                        LauncherElement(
                            id = page.id,
                            layoutId = draft.layoutId,
                            type = page.type ?: draft.type,
                            x = draft.x,
                            y = draft.y,
                            width = draft.width,
                            height = draft.height,
                            zIndex = draft.zIndex,
                            visible = draft.visible,
                            config = page.config ?: draft.config,
                            pages = emptyList(),
                            activePageIndex = 0,
                            pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
                        )
                    // Only the synthetic root's type and config are copied back to the page; its
                    // id and geometry are not written anywhere.
                    val updatedPageRoot = updateElementInGroup(pageRoot, path, transform)
                    updatedPages[activePageIndex] =
                        page.copy(type = updatedPageRoot.type, config = updatedPageRoot.config)
                    draft.copy(pages = updatedPages)
                }
            // The whole state is replaced with a copy, so collectors of state see the new draft.
            _state.value = current.copy(draft = updatedRoot)
        }
    }

    /**
     * Updates an element deep within its group hierarchy.
     * If [path] contains indices like [0, 2], it navigates into Group at index 0, then its child 2.
     */
    private fun updateElementInGroup(
        parent: LauncherElement,
        path: List<Int>,
        transform: LauncherElement.() -> LauncherElement,
    ): LauncherElement {
        // Base case: the transform is applied to the element the path ends on.
        if (path.isEmpty()) return parent.transform()
        val index = path.first()
        val remainingPath = path.drop(1)

        val config = parent.config
        // A non-group element or an out-of-range index returns the parent unchanged, so an
        // outdated path makes the edit a silent no-op. For example, path [0, 2] on a root whose
        // child 0 holds only two children changes nothing.
        if (config !is ElementConfig.Group) return parent

        val mutableChildren = config.children.toMutableList()
        if (index < 0 || index >= mutableChildren.size) return parent

        val updatedChild = updateElementInGroup(mutableChildren[index], remainingPath, transform)
        mutableChildren[index] = updatedChild

        // Each level returns a copy with its one child replaced, so every ancestor along the path
        // is rebuilt from the edited child up to the root.
        return parent.copy(config = config.copy(children = mutableChildren))
    }

    /** Navigates into a child element. */
    fun enterSubElement(index: Int) {
        val current = _state.value ?: return
        // The index is appended without checking; invalid indices are later ignored by the lookups
        // that walk the path.
        _state.value = current.copy(editingPath = current.editingPath + index)
    }

    /** Navigates up to the parent element container. */
    fun exitSubElement() {
        val current = _state.value ?: return
        if (current.editingPath.isNotEmpty()) {
            // At the root level the path is already empty and nothing changes.
            _state.value = current.copy(editingPath = current.editingPath.dropLast(1))
        }
    }

    /** Navigates back to the root element level. */
    fun resetPath() {
        val current = _state.value ?: return
        _state.value = current.copy(editingPath = emptyList())
    }

    /** Returns the element currently navigated to via the editing path. */
    fun getEditingElement(): LauncherElement? {
        val current = _state.value ?: return null
        val rootDraft = current.draft ?: return null
        val path = current.editingPath
        val hasPages = rootDraft.pages.isNotEmpty()
        // Builds the same synthetic page root as updateDraft, but also carries the page title so
        // the returned element shows it.
        val baseRoot =
            if (hasPages) {
                val index = rootDraft.activePageIndex
                // Assumes activePageIndex is within pages, as updateDraft does.
                val p = rootDraft.pages[index]
                LauncherElement(
                    id = p.id,
                    layoutId = rootDraft.layoutId,
                    type = p.type ?: rootDraft.type,
                    x = rootDraft.x,
                    y = rootDraft.y,
                    width = rootDraft.width,
                    height = rootDraft.height,
                    zIndex = rootDraft.zIndex,
                    visible = rootDraft.visible,
                    config = p.config ?: rootDraft.config,
                    pages = emptyList(),
                    activePageIndex = 0,
                    pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
                    title = p.title,
                )
            } else {
                rootDraft
            }
        // The path is resolved from the page content when paged, so indices refer to children of
        // the active page.
        return getElementInGroup(baseRoot, path)
    }

    private fun getElementInGroup(
        parent: LauncherElement,
        path: List<Int>,
    ): LauncherElement {
        if (path.isEmpty()) return parent
        val index = path.first()
        val remainingPath = path.drop(1)

        val config = parent.config
        // The walk stops at the deepest element it can reach rather than returning null. For
        // example, path [0, 5] where child 0 has three children returns child 0 itself.
        if (config !is ElementConfig.Group) return parent
        val child = config.children.getOrNull(index) ?: return parent

        return getElementInGroup(child, remainingPath)
    }

    /** Returns a list of titles representing the navigation path. */
    fun getPathTitles(): List<String> {
        val current = _state.value ?: return emptyList()
        val rootDraft = current.draft ?: return emptyList()
        val path = current.editingPath

        // The first title belongs to the root (or active page), followed by one title for each
        // child the path resolves.
        val titles = mutableListOf<String>()
        val baseRoot: LauncherElement
        val hasPages = rootDraft.pages.isNotEmpty()
        if (!hasPages) {
            // An untitled element is shown by its type's display name.
            titles.add(rootDraft.title ?: rootDraft.type.displayName())
            baseRoot = rootDraft
        } else {
            val activePageIndex = rootDraft.activePageIndex
            val p = rootDraft.pages[activePageIndex]
            titles.add(p.title)
            // Only type, config, pages and title are replaced, so the copy keeps the root's id and
            // geometry.
            baseRoot =
                rootDraft.copy(
                    type = p.type ?: rootDraft.type,
                    config = p.config ?: rootDraft.config,
                    pages = emptyList(),
                    activePageIndex = 0,
                    title = p.title,
                )
        }

        // An index that does not resolve adds no title and does not move currentEl, so the next
        // index is looked up on the same element.
        var currentEl = baseRoot
        for (index in path) {
            val childConfig = currentEl.config
            val child =
                if (childConfig is ElementConfig.Group) childConfig.children.getOrNull(index) else null
            if (child != null) {
                titles.add(child.title ?: child.type.displayName())
                currentEl = child
            }
        }
        return titles
    }

    /**
     * Edits whatever content the active page holds (or the element itself when it has no pages).
     * [transform] maps the current content to its replacement; the type may change too.
     */
    fun updateActiveContent(transform: (ElementType, ElementConfig) -> Pair<ElementType, ElementConfig>) {
        // Runs inside updateDraft, so it edits whatever element the editing path points to, not
        // necessarily the root.
        updateDraft {
            // getOrNull means an out-of-range activePageIndex falls back to the element's own type
            // and config when reading.
            val curType = pages.getOrNull(activePageIndex)?.type ?: type
            val curConfig = pages.getOrNull(activePageIndex)?.config ?: config
            val (nt, nc) = transform(curType, curConfig)
            if (pages.isEmpty()) {
                copy(type = nt, config = nc)
            } else {
                val updated = pages.toMutableList()
                // The write clamps the index, so an out-of-range page index updates the last page.
                // For example, index 4 with three pages writes to page 2.
                val idx = activePageIndex.coerceIn(0, pages.lastIndex)
                updated[idx] = updated[idx].copy(type = nt, config = nc)
                copy(pages = updated)
            }
        }
    }

    /** Replace the content type of the active page (or a single unpaged element). */
    fun setType(type: ElementType) {
        // Status types force a 64x64 size on the outer element, unscaled and even when only one
        // page changes; other types keep the current size.
        val isSmall = type in listOf(ElementType.WIFI_STATUS, ElementType.CELLULAR_STATUS, ElementType.BLUETOOTH_STATUS)
        updateDraft {
            // The config is reset to the new type's defaults, so settings of the previous content
            // are discarded.
            val newConfig = defaultConfig(type)

            if (pages.isEmpty()) {
                copy(
                    type = type, 
                    width = if (isSmall) 64f else width,
                    height = if (isSmall) 64f else height,
                    config = newConfig
                )
            } else {
                val updated = pages.toMutableList()
                val idx = activePageIndex.coerceIn(0, pages.lastIndex)
                updated[idx] = updated[idx].copy(type = type, config = newConfig)
                copy(
                    width = if (isSmall) 64f else width,
                    height = if (isSmall) 64f else height,
                    pages = updated
                )
            }
        }
    }

    fun setPages(pages: List<ElementPage>) {
        updateDraft {
            // The active index is clamped into the new list; an empty list leaves it at 0.
            copy(pages = pages, activePageIndex = activePageIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0)))
        }
    }

    fun addPage() {
        updateDraft {
            // The new page is an empty group. Numbering starts at 2 when there are no pages,
            // because the current content becomes "Page 1"; with three pages the new one is "Page
            // 4" and is selected at index 3.
            val newPage = ElementPage(
                id = UUID.randomUUID().toString(),
                title = "Page ${if (pages.isEmpty()) 2 else pages.size + 1}",
                type = ElementType.GROUP,
                config = ElementConfig.Group(),
            )
            if (pages.isEmpty()) {
                // First additional page — seed page 0 from the current content.
                copy(
                    pages = listOf(
                        ElementPage(id = UUID.randomUUID().toString(), title = "Page 1", type = type, config = config),
                        newPage,
                    ),
                    config = (config as? ElementConfig.Group)?.copy(children = emptyList()) ?: config,
                    activePageIndex = 1,
                )
            } else {
                // The old size equals the index of the appended page, so the new page becomes
                // active.
                copy(pages = pages + newPage, activePageIndex = pages.size)
            }
        }
    }

    fun duplicatePage(index: Int) {
        updateDraft {
            // An invalid index returns the draft unchanged.
            val target = pages.getOrNull(index) ?: return@updateDraft this
            val copyPage = target.copy(
                id = UUID.randomUUID().toString(),
                title = "${target.title} (Copy)",
            )
            // The copy gets a fresh id, is inserted directly after its source and becomes the
            // active page, shifting later pages up by one.
            val updated = pages.toMutableList().apply { add(index + 1, copyPage) }
            copy(pages = updated, activePageIndex = index + 1)
        }
    }

    fun updatePageTitle(
        index: Int,
        title: String,
    ) {
        updateDraft {
            val updated = pages.toMutableList()
            // An out-of-range index changes no title, but the pages list is still copied and a new
            // state is published.
            if (index >= 0 && index < updated.size) {
                updated[index] = updated[index].copy(title = title)
            }
            copy(pages = updated)
        }
    }

    /**
     * Only the switch behavior changes; the pages and the active index stay as they are.
     */
    fun setBehavior(b: PageSwitchBehavior) = updateDraft { copy(pageSwitchBehavior = b) }

    fun setActivePage(idx: Int) =
        updateDraft { copy(activePageIndex = idx.coerceIn(0, (pages.size - 1).coerceAtLeast(0))) }

    fun updateWidgetId(
        appWidgetId: Int,
        providerPackage: String? = null,
        providerClass: String? = null,
    ) = updateActiveContent { _, config ->
        if (config is ElementConfig.AppWidget) {
            ElementType.APP_WIDGET to config.copy(appWidgetId, providerPackage ?: config.providerPackage, providerClass ?: config.providerClassName)
        } else {
            ElementType.APP_WIDGET to ElementConfig.AppWidget(appWidgetId, providerPackage, providerClass)
        }
    }

    /**
     * Persist the draft and invoke [onDone] afterwards.
     * If this is a new element added as a child of a group, it is also appended to the parent group's children.
     */
    fun save(onDone: () -> Unit) {
        // The writes run in the view-model scope, and onDone is called from that coroutine after
        // them.
        viewModelScope.launch {
            val current = _state.value ?: return@launch
            val el = current.draft ?: return@launch
            val parentId = current.parentGroupId

            // A new root element, or any element that was loaded by id, is written as is.
            if (parentId == null || current.elementId != null) {
                // Root element or existing element: save it directly.
                repository.saveElement(el)
                onDone()
            } else {
                // Adding a new sub-element inside a parent Group element.
                // Retrieve the current parent group container from DB.
                repository.saveElement(el)
                val parentElement = repository.getElement(parentId)
                if (parentElement != null) {
                    // If the parent's config is not a Group, the coroutine ends here and onDone is
                    // not called; if the parent is not found, only the child is saved and onDone
                    // still runs.
                    val group = parentElement.config as? ElementConfig.Group ?: return@launch

                    // The child goes at the end of the group's children, after those already
                    // stored.
                    val updatedChildren = group.children + el
                    val updatedParent = parentElement.copy(config = group.copy(children = updatedChildren))
                    repository.saveElement(updatedParent)
                }
                onDone()
            }
        }
    }

    /** Sensible starting [ElementConfig] for each element [type]. */
    fun defaultConfig(type: ElementType): ElementConfig =
        when (type) {
            // The when has no else branch, so a new ElementType value needs its own branch here
            // before this compiles.
            ElementType.MAP -> ElementConfig.Map()
            ElementType.MEDIA -> ElementConfig.Media()
            ElementType.SHORTCUTS -> ElementConfig.Shortcuts()
            ElementType.CLOCK -> ElementConfig.Clock()
            // The OBD gauge starts as an analog widget with a preset PID and a range of 0 to 8000.
            ElementType.VEHICLE_OBD -> ElementConfig.VehicleObd(pid = "010C", widgetType = "ANALOG", minValue = 0f, maxValue = 8000f)
            ElementType.CAMERA -> ElementConfig.Camera()
            ElementType.APP_WIDGET -> ElementConfig.AppWidget()
            // The transport buttons and the cover all reuse the plain Media config.
            ElementType.MEDIA_PLAY_PAUSE -> ElementConfig.Media() 
            ElementType.MEDIA_NEXT -> ElementConfig.Media()
            ElementType.MEDIA_PREV -> ElementConfig.Media()
            ElementType.MEDIA_PROGRESS -> ElementConfig.MediaProgress()
            ElementType.MEDIA_COVER -> ElementConfig.Media()
            ElementType.MEDIA_VISUALIZER -> ElementConfig.MediaVisualizer()
            ElementType.MEDIA_BACKGROUND -> ElementConfig.MediaBackground()
            ElementType.RECTANGLE -> ElementConfig.Rectangle()
            ElementType.TEXT -> ElementConfig.Text()
            ElementType.APP_BUTTON -> ElementConfig.AppButton()
            ElementType.SETTINGS_BUTTON -> ElementConfig.SettingsButton()
            ElementType.APP_DRAWER_BUTTON -> ElementConfig.AppDrawerButton()
            ElementType.ASSISTANT_BUTTON -> ElementConfig.AssistantButton()
            ElementType.DRIVING_MODE_SELECTOR -> ElementConfig.DrivingModeSelector()
            ElementType.ACTION_BUTTON -> ElementConfig.ActionButton()
            // The three status types share StatusIcon; they are the same types that load and
            // setType size as small squares.
            ElementType.WIFI_STATUS -> ElementConfig.StatusIcon()
            ElementType.CELLULAR_STATUS -> ElementConfig.StatusIcon()
            ElementType.BLUETOOTH_STATUS -> ElementConfig.StatusIcon()
            ElementType.WEATHER -> ElementConfig.Weather()
            // Starts with no children; children are added through save with parentGroupId set or
            // by editing the group config.
            ElementType.GROUP -> ElementConfig.Group()
            ElementType.RADIO_STATIONS_LIST -> ElementConfig.RadioStationsList()
            ElementType.RADIO_STATION_BUTTON -> ElementConfig.RadioStationButton()
            ElementType.MEDIA_SOURCE_BUTTON -> ElementConfig.MediaSourceButton()
            ElementType.NAVIGATION_INFO -> ElementConfig.NavigationInfo()
            ElementType.TV_STATIONS_LIST -> ElementConfig.TvStationsList()
            ElementType.TV_STATION_BUTTON -> ElementConfig.TvStationButton()
            ElementType.VIDEO_PLAYER -> ElementConfig.VideoPlayer()
            ElementType.PHOTO_FRAME -> ElementConfig.PhotoFrame()
            ElementType.VIDEOS_LIST -> ElementConfig.VideosList()
            ElementType.PLEX_BROWSER -> ElementConfig.PlexBrowser()
            ElementType.VEHICLE_STATUS -> ElementConfig.VehicleStatus()
            ElementType.CLIMATE_CONTROL -> ElementConfig.ClimateControl()
            ElementType.LYRICS -> ElementConfig.Lyrics()
            ElementType.VEHICLE_HEALTH -> ElementConfig.VehicleHealth()
            ElementType.PANEL -> ElementConfig.Panel()
            ElementType.ICON -> ElementConfig.Icon()
        }
}
