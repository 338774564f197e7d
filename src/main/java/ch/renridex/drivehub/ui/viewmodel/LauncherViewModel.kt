/*
 * Holds the launcher screen's state and turns user input and Action lists into repository writes.
 * uiState is rebuilt whenever observeCanvas emits a new layout and element pair. It merges that
 * pair with twenty editor, settings and voice flows into one LauncherUiState. The editing methods
 * read elements from that snapshot, copy them with new frames, pages or group children, and save
 * them through LauncherRepository, and the saved elements come back through the same flow.
 * Selection, edit mode and fullscreen live in private MutableStateFlows that both the editing
 * methods and uiState use. executeActions dispatches actions to these methods or to the
 * container's action executor, and save and publish report their outcome as text in saveStatus.
 */
package ch.renridex.drivehub.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.canbus.CanbusState
import ch.renridex.drivehub.data.local.entity.RadioStationEntity
import ch.renridex.drivehub.data.local.entity.TvStationEntity
import ch.renridex.drivehub.data.local.entity.VideoEntity
import ch.renridex.drivehub.data.remote.LayoutApiResult
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.LayoutRepository
import ch.renridex.drivehub.data.repository.LyricLine
import ch.renridex.drivehub.data.repository.RadioRepository
import ch.renridex.drivehub.data.repository.TvRepository
import ch.renridex.drivehub.data.repository.VideoRepository
import ch.renridex.drivehub.data.serialization.LauncherJson
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.di.AppContainer
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementPage
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LayoutExport
import ch.renridex.drivehub.media.MediaManager
import ch.renridex.drivehub.media.MediaSource
import ch.renridex.drivehub.media.MediaState
import ch.renridex.drivehub.media.plex.PlexMetadata
import ch.renridex.drivehub.media.plex.PlexRepository
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.DrivingMode
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.system.WeatherData
import ch.renridex.drivehub.voice.VoiceCommandManager
import ch.renridex.drivehub.data.remote.LayoutConfig
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes the application as an Application but casts it to DriveHubApplication for container.
 * obdRepository is public, unlike the other repositories passed in.
 */
class LauncherViewModel(
  application: Application,
  private val repository: LauncherRepository,
  private val settingsRepository: SettingsRepository,
  private val layoutRepository: LayoutRepository,
  private val mediaManager: MediaManager,
  private val radioRepository: RadioRepository,
  private val tvRepository: TvRepository,
  private val videoRepository: VideoRepository,
  private val plexRepository: PlexRepository,
  val obdRepository: ObdRepository,
  private val voiceCommandManager: VoiceCommandManager,
) : AndroidViewModel(application) {

  /**
   * Throws ClassCastException at construction if the application is not a DriveHubApplication.
   */
  val container: AppContainer = (application as DriveHubApplication).container

  // --- UI State ---
  private val _isEditMode = MutableStateFlow(false)
  /**
   * Ids of the selected elements; empty means no selection. uiState exposes a single
   * selectedElementId only when this set holds exactly one id.
   */
  private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
  /**
   * _isFullscreen and _fullscreenElementId change together in toggleFullscreen; the id may stay
   * null while fullscreen is on.
   */
  private val _isFullscreen = MutableStateFlow(false)
  private val _fullscreenElementId = MutableStateFlow<String?>(null)
  private val _voiceStatus = MutableStateFlow<String?>(null)

  /**
   * Shares the stored setting while it is collected and reads true until the first value arrives.
   * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
   * leaves, so a brief resubscription does not restart it; the other stateIn flows below work the
   * same way.
   */
  val snapToGrid: StateFlow<Boolean> =
    settingsRepository.snapToGrid.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

  // --- Repository/Data Flows ---
  @OptIn(ExperimentalCoroutinesApi::class)
  val uiState: StateFlow<LauncherUiState> =
    repository.observeCanvas()
      .flatMapLatest { pair ->
        val layout = pair.first
        // pair.first is the layout and pair.second its elements. Both are captured by the combine
        // lambda below, so they stay fixed until the next pair arrives.
        val elements = pair.second

        // The combine lambda reads these flows by position, so this order must match the args
        // indices and casts below. Adding, removing or moving a flow shifts every later index and
        // makes the casts fail at run time.
        val flows: Array<Flow<*>> = arrayOf(
          _isEditMode,
          _selectedIds,
          snapToGrid,
          settingsRepository.showWallpaper,
          settingsRepository.customWallpaperUri,
          settingsRepository.editorToolbarScale,
          settingsRepository.editorBarOffsetX,
          settingsRepository.editorBarOffsetY,
          _isFullscreen,
          _fullscreenElementId,
          settingsRepository.remoteMode,
          _voiceStatus,
          voiceCommandManager.status,
          voiceCommandManager.transcription,
          voiceCommandManager.externalStatus,
          settingsRepository.hideEditButton,
          settingsRepository.editButtonPosition,
          settingsRepository.editButtonPaddingH,
          settingsRepository.editButtonPaddingV,
          settingsRepository.editorHandleMode
        )

        // A new combined flow is built for each pair; flatMapLatest drops it when the next pair
        // arrives.
        combine(*flows) { args ->
          @Suppress("UNCHECKED_CAST")
          val selected = args[1] as Set<String>
          // Elements are sorted by ascending zIndex here, so every method that filters
          // uiState.value.elements gets the lowest zIndex first.
          LauncherUiState(
            layout = layout,
            elements = elements.sortedBy { it.zIndex },
            isEditMode = args[0] as Boolean,
            selectedElementId = if (selected.size == 1) selected.first() else null,
            selectedIds = selected,
            snapToGrid = args[2] as Boolean,
            showWallpaper = args[3] as Boolean,
            customWallpaperUri = args[4] as String?,
            editorToolbarScale = args[5] as Float,
            editorBarOffsetX = args[6] as Float,
            editorBarOffsetY = args[7] as Float,
            isFullscreen = args[8] as Boolean,
            fullscreenElementId = args[9] as String?,
            remoteMode = args[10] as Boolean,
            // The view model's own status wins, then the internal assistant's, then the
            // external one's.
            voiceStatus = (args[11] ?: args[12] ?: args[14]) as String?,
            voiceTranscription = args[13] as String?,
            hideEditButton = args[15] as Boolean,
            editButtonPosition = args[16] as String,
            editButtonPaddingH = args[17] as Int,
            editButtonPaddingV = args[18] as Int,
            editorHandleMode = args[19] as String,
          )
        }
      }
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LauncherUiState(null, emptyList(), false, null, emptySet()))

  // Media Flows
  val mediaState: StateFlow<MediaState> = mediaManager.mediaState
  /**
   * These media flows are the manager's own StateFlows, exposed as they are without a stateIn of
   * their own.
   */
  val mediaSources: StateFlow<List<MediaSource>> = mediaManager.sourcesFlow
  val activeMediaSourceId: StateFlow<String> = mediaManager.activeSourceId
  val lyrics: StateFlow<List<LyricLine>> = mediaManager.lyrics
  val plainLyrics: StateFlow<String?> = mediaManager.plainLyrics
  val lyricsLoading: StateFlow<Boolean> = mediaManager.lyricsLoading

  // Radio/TV/Video Flows
  val radioStations: StateFlow<List<RadioStationEntity>> =
    radioRepository.allStations.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
  /**
   * Reads the radioCountry setting and starts at "CH" until the setting emits.
   */
  val activeRadioListId: StateFlow<String> =
    settingsRepository.radioCountry.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "CH")
  val tvStations: StateFlow<List<TvStationEntity>> =
    tvRepository.stations.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
  val videos: StateFlow<List<VideoEntity>> =
    videoRepository.videos.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

  val tvPlayer: StateFlow<ExoPlayer?> = mediaManager.tvPlayerFlow
  val videoPlayer: StateFlow<ExoPlayer?> = mediaManager.videoPlayerFlow
  val plexPlayer: StateFlow<ExoPlayer?> = mediaManager.plexPlayerFlow

  // System Flows
  val systemStatus: StateFlow<SystemStatus> = container.systemStatusManager.status
  val weatherData: StateFlow<WeatherData?> = container.weatherManager.weather
  val canbusState: StateFlow<CanbusState> = container.canbusManager.state

  /**
   * Null means there is no status to show. saveLayoutDraft and publishLayout write progress and
   * result text here, and clearSaveStatus resets it.
   */
  private val _saveStatus = MutableStateFlow<String?>(null)
  val saveStatus = _saveStatus.asStateFlow()

  // ==========================================================================
  // Canvas editing
  // ==========================================================================

  fun setEditMode(enabled: Boolean) {
    // Leaving edit mode also clears the selection, so no selected ids carry over into the next
    // edit session.
    _isEditMode.value = enabled
    if (!enabled) _selectedIds.value = emptySet()
  }

  /**
   * Persists the offset through settings; uiState picks it up again through editorBarOffsetX and
   * editorBarOffsetY.
   */
  fun setEditorBarOffset(offsetX: Float, offsetY: Float) {
    viewModelScope.launch {
      settingsRepository.setEditorBarOffset(offsetX, offsetY)
    }
  }

  /**
   * When fullscreen is on, the argument is ignored and both fields are cleared. Otherwise
   * fullscreen turns on for elementId, which may be null.
   */
  fun toggleFullscreen(elementId: String? = null) {
    if (_isFullscreen.value) {
      _isFullscreen.value = false
      _fullscreenElementId.value = null
    } else {
      _isFullscreen.value = true
      _fullscreenElementId.value = elementId
    }
  }

  /**
   * A null id clears the selection, and multiSelect toggles one id: selection {a, b} with b gives
   * {a}, and with c gives {a, b, c}. A plain select replaces the selection with just that id.
   */
  fun selectElement(id: String?, multiSelect: Boolean = false) {
    if (id == null) {
      _selectedIds.value = emptySet()
    } else if (multiSelect) {
      val current = _selectedIds.value.toMutableSet()
      if (current.contains(id)) current.remove(id) else current.add(id)
      _selectedIds.value = current
    } else {
      _selectedIds.value = setOf(id)
    }
  }

  /**
   * Looks the element up in the current uiState snapshot and saves a copy with the new frame; an
   * id not in that snapshot is ignored. The saved element returns to the canvas through
   * observeCanvas.
   */
  fun updateElementFrame(id: String, x: Float, y: Float, width: Float, height: Float) {
    viewModelScope.launch {
      uiState.value.elements.find { it.id == id }?.let {
        repository.saveElement(it.copy(x = x, y = y, width = width, height = height))
      }
    }
  }

  fun updateElementConfig(id: String, config: ElementConfig) {
    viewModelScope.launch {
      uiState.value.elements.find { it.id == id }?.let { element ->
        val updated =
          if (element.pages.isEmpty()) element.copy(config = config)
          else {
            val pages = element.pages.toMutableList()
            // An out-of-range activePageIndex is clamped, so with 3 pages an index of 5 writes
            // page 2 and an index of -1 writes page 0. An element without pages keeps its config
            // on the element itself.
            val index = element.activePageIndex.coerceIn(pages.indices)
            pages[index] = pages[index].copy(config = config)
            element.copy(pages = pages)
          }
        repository.saveElement(updated)
      }
    }
  }

  fun updateElementTitle(id: String, title: String?) {
    viewModelScope.launch {
      uiState.value.elements.find { it.id == id }?.let {
        repository.saveElement(it.copy(title = title))
      }
    }
  }

  /**
   * Needs at least two selected elements on the current canvas; selected ids missing from uiState
   * are dropped before that count. The selection is read before the coroutine starts.
   */
  fun groupSelected() {
    val selected = uiState.value.elements.filter { it.id in _selectedIds.value }
    if (selected.size < 2) return
    viewModelScope.launch {
      // The group frame is the bounding box of the selection; children are stored relative to it
      val minX = selected.minOf { it.x }
      val minY = selected.minOf { it.y }
      val maxX = selected.maxOf { it.x + it.width }
      val maxY = selected.maxOf { it.y + it.height }
      // Children keep their stacking order but are renumbered with zIndex 1..n. Example: elements
      // at (10, 20) of size 100x50 and at (200, 40) of size 50x50 give a group at (10, 20) of size
      // 240x70, with children at (0, 0) and (190, 20).
      val children =
        selected
          .sortedBy { it.zIndex }
          .mapIndexed { idx, child -> child.copy(x = child.x - minX, y = child.y - minY, zIndex = idx + 1) }
      // The group is a copy of the lowest-zIndex selected element, because uiState sorts by
      // zIndex. Fields not overwritten below, such as title and layoutId, come from that element.
      val first = selected.first()
      val group =
        first.copy(
          id = UUID.randomUUID().toString(),
          type = ElementType.GROUP,
          x = minX,
          y = minY,
          width = maxX - minX,
          height = maxY - minY,
          zIndex = repository.nextZIndex(first.layoutId),
          config = ElementConfig.Group(children),
          pages = emptyList(),
          activePageIndex = 0,
        )
      // The group is saved before the original elements are deleted, and the selection then moves
      // to the new group id.
      repository.saveElement(group)
      selected.forEach { repository.deleteElement(it.id) }
      _selectedIds.value = setOf(group.id)
    }
  }

  /**
   * Moves the selected elements into an existing group and turns their canvas coordinates into
   * offsets from the group's origin: a child at (150, 80) in a group at (100, 50) is stored at
   * (50, 30). With asNewPage the elements form a new page. Otherwise they join the active page or,
   * when there is no such page, the group's own children.
   */
  fun addSelectedToGroup(groupId: String, asNewPage: Boolean = false) {
    // The target group is left out of the elements to move, so it is never deleted with them.
    val idsToMove = _selectedIds.value.filter { it != groupId }
    if (idsToMove.isEmpty()) return

    viewModelScope.launch {
      // The group must be on the current canvas and of type GROUP, or nothing changes.
      val groupElement = uiState.value.elements.find { it.id == groupId } ?: return@launch
      if (groupElement.type != ElementType.GROUP) return@launch

      val selectedElements = uiState.value.elements.filter { it.id in idsToMove }
      if (selectedElements.isEmpty()) return@launch

      val updatedGroup =
        if (asNewPage) {
          // A new page starts its own stacking, so its children are numbered from 1 in their
          // previous zIndex order.
          val baseZ = 1
          val pageChildren =
            selectedElements
              .sortedBy { it.zIndex }
              .mapIndexed { idx, child -> child.copy(x = child.x - groupElement.x, y = child.y - groupElement.y, zIndex = baseZ + idx) }
          // A group without pages draws its own children; they become page 1 (as the element
          // editor's addPage does), or the first page added would hide them.
          val pages = groupElement.pages.ifEmpty { listOf(ElementPage(UUID.randomUUID().toString(), "Page 1", type = ElementType.GROUP, config = groupElement.config)) }
          // The title counts the pages after the pageless fallback above, so a group without pages
          // gets "Page 1" for its old children and "Page 2" for the new ones.
          val page =
            ElementPage(
              id = UUID.randomUUID().toString(),
              title = "Page ${pages.size + 1}",
              type = ElementType.GROUP,
              config = ElementConfig.Group(pageChildren),
            )
          // When the old children were just moved to page 1, the group's own Group config is
          // emptied so they are not held twice; a config that is not a Group is left unchanged.
          groupElement.copy(
            pages = pages + page,
            config = if (groupElement.pages.isEmpty()) (groupElement.config as? ElementConfig.Group)?.copy(children = emptyList()) ?: groupElement.config else groupElement.config,
          )
        } else {
          val pageIndex = groupElement.activePageIndex
          val activePage = groupElement.pages.getOrNull(pageIndex)

          // Adding to the active page applies only when that page exists and holds a Group config;
          // otherwise the group's own children are used.
          if (activePage != null && activePage.type == ElementType.GROUP && activePage.config is ElementConfig.Group) {
            val config = activePage.config as ElementConfig.Group
            val currentChildren = config.children.toMutableList()
            // New children stack above the existing ones: with a current highest zIndex of 3, two
            // added elements get 4 and 5. An empty page starts at 1.
            val baseZ = (currentChildren.maxOfOrNull { it.zIndex } ?: 0) + 1
            selectedElements
              .sortedBy { it.zIndex }
              .forEachIndexed { idx, child ->
                currentChildren.add(child.copy(x = child.x - groupElement.x, y = child.y - groupElement.y, zIndex = baseZ + idx))
              }
            val updatedPages = groupElement.pages.toMutableList()
            updatedPages[pageIndex] = activePage.copy(config = ElementConfig.Group(currentChildren))
            groupElement.copy(pages = updatedPages)
          } else {
            val currentChildren =
              (groupElement.config as? ElementConfig.Group)?.children?.toMutableList() ?: mutableListOf()
            // If the group's config is not a Group, the child list starts empty and replaces that
            // config.
            val baseZ = (currentChildren.maxOfOrNull { it.zIndex } ?: 0) + 1
            selectedElements
              .sortedBy { it.zIndex }
              .forEachIndexed { idx, child ->
                currentChildren.add(child.copy(x = child.x - groupElement.x, y = child.y - groupElement.y, zIndex = baseZ + idx))
              }
            groupElement.copy(config = ElementConfig.Group(currentChildren))
          }
        }

      // The updated group is saved before the moved elements are deleted, and the group becomes
      // the only selection.
      repository.saveElement(updatedGroup)
      selectedElements.forEach { repository.deleteElement(it.id) }
      _selectedIds.value = setOf(updatedGroup.id)
    }
  }

  /**
   * Puts children back on the canvas at absolute positions. Each gets a new id, the group's
   * layoutId and a fresh zIndex from nextZIndex, so the released children stack above the existing
   * elements in their stored order.
   */
  fun ungroup(id: String) {
    viewModelScope.launch {
      val groupElement = uiState.value.elements.find { it.id == id } ?: return@launch
      if (groupElement.type != ElementType.GROUP) return@launch

      // For a group with a page at activePageIndex, only that page is released.
      val pageIndex = groupElement.activePageIndex
      val activePage = groupElement.pages.getOrNull(pageIndex)

      // The page is removed even when its config is not a Group and no children are released; the
      // group element itself remains and stays selected.
      if (activePage != null && groupElement.pages.size > 0) {
        val config = activePage.config as? ElementConfig.Group
        val children = config?.children ?: emptyList()
        children.forEach { child ->
          val newId = UUID.randomUUID().toString()
          val newX = child.x + groupElement.x
          val newY = child.y + groupElement.y
          val newZ = repository.nextZIndex(groupElement.layoutId)
          repository.saveElement(child.copy(id = newId, layoutId = groupElement.layoutId, x = newX, y = newY, zIndex = newZ))
        }
        val updatedPages = groupElement.pages.toMutableList()
        updatedPages.removeAt(pageIndex)
        // The active index steps back by one and is floored at 0. Removing page 2 of 3 makes page
        // 1 active, and removing page 0 keeps 0, which now points at the former page 1.
        val updatedGroup = groupElement.copy(pages = updatedPages, activePageIndex = (pageIndex - 1).coerceAtLeast(0))
        repository.saveElement(updatedGroup)
        _selectedIds.value = setOf(updatedGroup.id)
      } else {
        val config = groupElement.config as? ElementConfig.Group
        val children = config?.children ?: emptyList()
        children.forEach { child ->
          val newId = UUID.randomUUID().toString()
          val newX = child.x + groupElement.x
          val newY = child.y + groupElement.y
          val newZ = repository.nextZIndex(groupElement.layoutId)
          repository.saveElement(child.copy(id = newId, layoutId = groupElement.layoutId, x = newX, y = newY, zIndex = newZ))
        }
        // When no page exists at activePageIndex, the group's own children are released, the group
        // element is deleted and the selection is cleared.
        repository.deleteElement(id)
        _selectedIds.value = emptySet()
      }
    }
  }

  fun bringToFront(layoutId: Long, elementId: String) {
    viewModelScope.launch { repository.bringToFront(layoutId, elementId) }
  }

  fun sendToBack(layoutId: Long, elementId: String) {
    viewModelScope.launch { repository.sendToBack(layoutId, elementId) }
  }

  /**
   * The selection is cleaned only after the delete call returns, and only the deleted id is
   * removed from it.
   */
  fun deleteElement(id: String) {
    viewModelScope.launch {
      repository.deleteElement(id)
      if (id in _selectedIds.value) _selectedIds.value = _selectedIds.value.filter { it != id }.toSet()
    }
  }

  /**
   * Each copy gets a new id, is shifted by 20 in x and y and takes the next zIndex of its layout.
   * Copies are saved in the selection's zIndex order and then replace the selection.
   */
  fun duplicateSelected() {
    val selected = uiState.value.elements.filter { it.id in _selectedIds.value }
    if (selected.isEmpty()) return
    viewModelScope.launch {
      val newIds =
        selected.map { element ->
          val copy =
            element.copy(
              id = UUID.randomUUID().toString(),
              x = element.x + 20f,
              y = element.y + 20f,
              zIndex = repository.nextZIndex(element.layoutId),
            )
          repository.saveElement(copy)
          copy.id
        }
      _selectedIds.value = newIds.toSet()
    }
  }

  /**
   * pageIndex is stored as given, with no range check here.
   */
  fun setActivePage(elementId: String, pageIndex: Int) {
    viewModelScope.launch {
      uiState.value.elements.find { it.id == elementId }?.let {
        repository.saveElement(it.copy(activePageIndex = pageIndex))
      }
    }
  }

  // ==========================================================================
  // Widget actions
  // ==========================================================================

  fun mediaPlay() {
    Log.d("LauncherViewModel", "mediaPlay() called")
    mediaManager.play()
  }

  fun mediaPause() {
    Log.d("LauncherViewModel", "mediaPause() called")
    mediaManager.pause()
  }

  /**
   * These forward straight to the media manager, with no coroutine and no entitlement check.
   */
  fun mediaNext() = mediaManager.next()
  fun mediaPrevious() = mediaManager.previous()
  fun seekTo(position: Long) = mediaManager.seekTo(position)

  fun setMediaSource(sourceId: String) {
    mediaManager.setActiveSource(sourceId)
  }

  /**
   * The setting is written in its own coroutine, so this call returns before the write finishes.
   */
  fun setPreferredMediaPlayer(packageName: String?) {
    viewModelScope.launch { settingsRepository.setPreferredMediaPlayer(packageName) }
  }

  /**
   * A null argument flips the stored value. Turning MQTT on requires isPro and is dropped without
   * a message otherwise, while turning it off is always saved: current true with enabled null
   * saves false without any check.
   */
  fun toggleMqtt(enabled: Boolean? = null) {
    viewModelScope.launch {
      val current = settingsRepository.mqttEnabled.first()
      val next = enabled ?: !current
      if (next) {
        val isPro = container.entitlementManager.isPro().first()
        if (!isPro) {
          return@launch
        }
      }
      settingsRepository.setMqttEnabled(next)
    }
  }

  /**
   * Follows the same toggle rule as toggleMqtt, but with no entitlement check.
   */
  fun toggleNaviVoice(enabled: Boolean? = null) {
    viewModelScope.launch {
      val current = settingsRepository.naviVoiceEnabled.first()
      settingsRepository.setNaviVoiceEnabled(enabled ?: !current)
    }
  }

  fun resetObdPeaks() {
    obdRepository.resetPeaks()
  }

  fun playRadioStation(stationId: Long) {
    mediaManager.playRadioStation(stationId)
  }

  fun playTvStation(stationId: Long) {
    mediaManager.playTvStation(stationId)
  }

  fun playVideo(videoId: Long) {
    mediaManager.playVideo(videoId)
  }

  /**
   * Plays only when the first value of isPro is true; otherwise the request is dropped without a
   * message.
   */
  fun playPlexMedia(metadata: PlexMetadata) {
    viewModelScope.launch {
      if (container.entitlementManager.isPro().first()) {
        mediaManager.playPlexMedia(metadata)
      }
    }
  }

  /**
   * Adds a Plex item to the local video list as a direct stream URL. It needs isPro, a first media
   * part, and both the server URL and the token; if any of them is missing, nothing is inserted.
   */
  fun addPlexToPlaylist(metadata: PlexMetadata) {
    viewModelScope.launch {
      if (container.entitlementManager.isPro().first()) {
        val baseUrl = settingsRepository.plexServerUrl.first()
        val token = settingsRepository.plexToken.first()
        val part = metadata.media?.firstOrNull()?.part?.firstOrNull() ?: return@launch
        if (baseUrl != null && token != null) {
          // The base URL and key are joined with exactly one slash, whether or not the key starts
          // with one. The token goes along as a query parameter, since the video player's client
          // sends no Plex headers.
          val streamUrl = (if (part.key.startsWith("/")) "$baseUrl${part.key}" else "$baseUrl/${part.key}") + "?X-Plex-Token=$token"
          // The thumbnail URL is joined the same way but carries no token, and a null thumb leaves
          // thumbnailPath null.
          val thumbUrl = metadata.thumb?.let { if (it.startsWith("/")) "$baseUrl$it" else "$baseUrl/$it" }
          // orderIndex is the current video count, so the new entry goes last: 3 existing videos
          // give orderIndex 3.
          val video =
            VideoEntity(
              name = metadata.title,
              videoUrl = streamUrl,
              thumbnailPath = thumbUrl,
              orderIndex = videoRepository.getAllVideos().size,
            )
          videoRepository.insertVideo(video)
        }
      }
    }
  }

  /**
   * The application is fetched before launching so that the intent branches below can start
   * activities from the application context.
   */
  fun executeActions(actions: List<Action>) {
    val application = getApplication<Application>()
    viewModelScope.launch {
      // Actions run one at a time in list order, in a single coroutine.
      actions.forEach { action ->
        when (action) {
          is Action.SwitchPage -> {
            // Targets are matched by title: the first match wins, and no match skips the
            // action.
            // Saved here, not through setActivePage's own coroutine, so a SwitchLayout after it
            // cannot interleave with its revision write (which rewrites the whole layout row).
            uiState.value.elements.find { it.title == action.targetElementTitle }?.let { element ->
              repository.saveElement(element.copy(activePageIndex = action.pageIndex))
            }
          }
          is Action.SwitchLayout -> {
            // The repository switch runs first, and then the layout name is stored in settings.
            repository.switchActiveLayoutByName(action.layoutName)
            settingsRepository.setActiveLayoutName(action.layoutName)
          }
          is Action.SwitchMediaSource -> {
            action.package_name?.let { setPreferredMediaPlayer(it) }
            setMediaSource(action.sourceId)
          }
          is Action.UpdateElement -> {
            // Each null field in the action keeps the element's current value, so an action with
            // only visible set changes only visibility. The target is matched by title, as in
            // SwitchPage.
            uiState.value.elements.find { it.title == action.targetElementTitle }?.let { element ->
              val updated = element.copy(
                x = action.x ?: element.x,
                y = action.y ?: element.y,
                width = action.width ?: element.width,
                height = action.height ?: element.height,
                visible = action.visible ?: element.visible
              )
              repository.saveElement(updated)
            }
          }
          is Action.PlayRadio -> playRadioStation(action.stationId)
          is Action.PlayTv -> playTvStation(action.stationId)
          is Action.PlayVideo -> playVideo(action.videoId)
          is Action.MediaControl -> {
            // Commands match without regard to case. STOP is a pause followed by a seek to 0, and
            // any other command is ignored.
            when (action.command.uppercase()) {
              "PLAY" -> mediaPlay()
              "PAUSE" -> mediaPause()
              "NEXT" -> mediaNext()
              "PREV" -> mediaPrevious()
              "STOP" -> {
                mediaPause()
                seekTo(0)
              }
            }
          }
          is Action.PlayMusic -> {
            action.package_name?.let { setPreferredMediaPlayer(it) }
            // PlayMusic always selects the external app source before playing, and sets the
            // preferred player first when a package is given.
            setMediaSource("EXTERNAL_APP_SOURCE")
            mediaPlay()
          }
          is Action.ToggleMqtt -> toggleMqtt(action.enabled)
          is Action.ToggleNaviVoice -> toggleNaviVoice(action.enabled)
          is Action.ResetObdPeaks -> resetObdPeaks()
          is Action.OpenScreen, is Action.SendBcButton, is Action.SendCanbusCommand -> {
            // The executor broadcasts OpenScreen to the launcher screen and sends the CAN codes.
            container.actionExecutor.execute(listOf(action))
          }
          is Action.OpenMediaPlayer -> {
            // Uses the stored preferred player. A null or empty value, or a package with no launch
            // intent, does nothing.
            val pkg = settingsRepository.preferredMediaPlayer.firstOrNull()
            if (!pkg.isNullOrEmpty()) {
              val launchIntent = application.packageManager.getLaunchIntentForPackage(pkg)
              if (launchIntent != null) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(launchIntent)
              }
            }
          }
          is Action.OpenEngineerShell -> {
            android.util.Log.w("LauncherViewModel", "OpenEngineerShell action is not available in release builds")
          }
          is Action.OpenApp -> {
            // Exceptions from the lookup or the launch are logged and swallowed, so the later
            // actions in the list still run.
            try {
              val launchIntent = application.packageManager.getLaunchIntentForPackage(action.packageName)
              if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(launchIntent)
              }
            } catch (e: Exception) {
              android.util.Log.e("LauncherViewModel", "Failed to open app: ${action.packageName}", e)
            }
          }
          is Action.ToggleFullscreen -> {
            // Called with no element id, so entering fullscreen from an action leaves
            // fullscreenElementId null.
            toggleFullscreen()
          }
          is Action.StartVoiceControl, is Action.StopVoiceControl -> {
            // Voice actions, and any type not handled above, are passed one at a time to the
            // container's action executor.
            container.actionExecutor.execute(listOf(action))
          }
          else -> {
            container.actionExecutor.execute(listOf(action))
          }
        }
      }
    }
  }

  fun saveLayoutDraft() {
    // Needs a loaded layout; with none, the call returns without touching saveStatus.
    val layout = uiState.value.layout ?: return
    viewModelScope.launch {
      _saveStatus.value = "Saving draft..."
      // The repository returns the layout as JSON text, which is decoded into a LayoutExport for
      // the layout API. A decode failure throws inside the coroutine.
      val export = repository.getExportData(layout.id).let { data ->
        LauncherJson.json.decodeFromString(LayoutExport.serializer(), data)
      }
      // Drafts are stored under the default profile and keyed by the layout name.
      val result = layoutRepository.saveDraft(LayoutConfig.DEFAULT_PROFILE, layout.name, export)
      _saveStatus.value = when (result) {
        is LayoutApiResult.Success -> "Draft saved successfully"
        is LayoutApiResult.Conflict -> "Conflict: Newer version exists on server"
        is LayoutApiResult.Unauthorized -> "Publishing requires server access. Please register your device in Settings."
        is LayoutApiResult.Exception -> "Network Timeout or Error. Please try again."
        else -> "Error saving draft"
      }
    }
  }

  /**
   * Publishing always uploads the current layout as a draft first, and publishes only after that
   * upload succeeds.
   */
  fun publishLayout() {
    val layout = uiState.value.layout ?: return
    viewModelScope.launch {
      _saveStatus.value = "Publishing..."

      val export = repository.getExportData(layout.id).let { data ->
        LauncherJson.json.decodeFromString(LayoutExport.serializer(), data)
      }

      val saveResult = layoutRepository.saveDraft(LayoutConfig.DEFAULT_PROFILE, layout.name, export)
      if (saveResult is LayoutApiResult.Success) {
        // A missing or blank access token stops here after the draft upload has already succeeded,
        // so the status reports that the draft is on the server.
        val token = container.layoutAuthRepository.getAccessToken()

        if (token.isNullOrBlank()) {
          _saveStatus.value = "Saved as draft on server (no device registration). Publish requires registration."
          return@launch
        }

        // publish is given only the profile and the layout name, the same pair the draft was saved
        // under above.
        val result = layoutRepository.publish(LayoutConfig.DEFAULT_PROFILE, layout.name)

        _saveStatus.value = when (result) {
          is LayoutApiResult.Success -> "Layout published!"
          is LayoutApiResult.Unauthorized -> "Publishing requires server access. Please register your device in Settings."
          is LayoutApiResult.NotFound -> "Error: Draft not found on server"
          else -> "Error publishing layout"
        }
      } else {
        // When the upload fails, only Unauthorized gets its own message; every other failure
        // shares one.
        _saveStatus.value = when (saveResult) {
          is LayoutApiResult.Unauthorized -> "Publishing requires server access. Please register your device in Settings."
          else -> "Failed to upload changes before publishing."
        }
      }
    }
  }

  fun clearSaveStatus() {
    _saveStatus.value = null
  }

  fun toggleAirConditioning() {
    container.canbusManager.sendAirSwitch()
  }

  fun launchVoiceAssistant(modeStr: String) {
    viewModelScope.launch {
      voiceCommandManager.launchAssistant(modeStr)
    }
  }

  /**
   * Returns the current snapshot, which stays the empty initial list until radioStations is being
   * collected and the repository has emitted.
   */
  fun getRadioStationsList() = radioStations.value

  fun setDrivingMode(mode: DrivingMode) {
    container.telemetryRepository.setDrivingMode(mode)
  }
}
