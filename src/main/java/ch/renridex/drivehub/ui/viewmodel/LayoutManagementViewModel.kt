/*
 * Backs the layout management screen. It exposes the repository's layout list and active layout as
 * StateFlows and runs each create, duplicate, rename, delete, switch, import and push request in
 * viewModelScope. Results go back through callbacks, not return values. For users whose
 * entitlement status is not pro, it caps creating and duplicating at 3 user layouts and refuses
 * remote pushes. Constructing an instance starts a pull of published layouts.
 */
package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.data.repository.LayoutRepository
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.data.sync.SyncManager
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.data.remote.LayoutConfig
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LayoutManagementViewModel(
    private val repository: LauncherRepository,
    private val layoutRepository: LayoutRepository,
    private val settingsRepository: SettingsRepository,
    private val syncManager: SyncManager,
    private val entitlementManager: EntitlementManager
) : ViewModel() {
    /**
     * WhileSubscribed(5000) keeps the repository flow collected for 5 seconds after the last
     * subscriber leaves, so a quick resubscribe (such as after a rotation) does not restart it.
     * Until the first emission, the value is an empty list.
     */
    val layouts: StateFlow<List<LauncherLayout>> = repository.observeLayouts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Holds null before the repository's first emission, and whenever the repository emits null.
     */
    val activeLayout: StateFlow<LauncherLayout?> = repository.observeActiveLayout()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        // Each new instance of this ViewModel triggers one server sync.
        syncFromServer()
    }

    fun createLayout(
        name: String, 
        targetDpi: Int = 160, 
        designWidth: Int = 1280, 
        designHeight: Int = 720,
        onDone: (Result<Long>) -> Unit = {}
    ) {
        viewModelScope.launch {
            val status = entitlementManager.status.value
            // Entitlement is read once from the current status value, and pro users skip the quota
            // check. For example, a free user with 3 layouts gets count 3 >= 3, so the callback
            // receives QuotaExceededException and no layout is created. With 2 layouts, creation
            // proceeds.
            if (!status.isPro) {
                val count = repository.countUserLayouts()
                if (count >= 3) {
                    onDone(Result.failure(QuotaExceededException(3, "layouts")))
                    return@launch
                }
            }
            
            // Repository errors reach the caller as Result.failure instead of propagating out of
            // the coroutine.
            try {
                val id = repository.createLayout(name, targetDpi, designWidth, designHeight)
                onDone(Result.success(id))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }

    /**
     * Applies the same 3-layout limit for users who are not pro as createLayout.
     */
    fun duplicate(sourceId: Long, newName: String, onDone: (Result<Long>) -> Unit = {}) {
        viewModelScope.launch {
            val status = entitlementManager.status.value
            if (!status.isPro) {
                val count = repository.countUserLayouts()
                if (count >= 3) {
                    onDone(Result.failure(QuotaExceededException(3, "layouts")))
                    return@launch
                }
            }

            try {
                val id = repository.duplicateLayout(sourceId, newName)
                onDone(Result.success(id))
            } catch (e: Exception) {
                onDone(Result.failure(e))
            }
        }
    }

    fun rename(id: Long, name: String) {
        viewModelScope.launch { repository.renameLayout(id, name) }
    }

    fun delete(id: Long) {
        viewModelScope.launch { repository.deleteLayout(id) }
    }

    fun switchTo(id: Long) {
        viewModelScope.launch {
            // The switch completes before the name lookup. If the first list emission has no
            // layout with this id, the settings name is left unchanged.
            repository.switchActiveLayout(id)
            // mirror the active layout's name into the settings
            val layout = repository.observeLayouts().first().firstOrNull { it.id == id }
            layout?.name?.let { settingsRepository.setActiveLayoutName(it) }
        }
    }

    /**
     * Suspends, so it must be called from a coroutine. Any exception from the repository reaches
     * the caller.
     */
    suspend fun getExportData(layoutId: Long): String {
        return repository.getExportData(layoutId)
    }

    fun importLayout(jsonData: String, onDone: (Long) -> Unit = {}) {
        viewModelScope.launch {
            // On failure, onDone is not invoked and the stack trace is printed.
            try {
                val id = repository.importLayout(jsonData)
                onDone(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun pushLayout(layoutId: Long, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val status = entitlementManager.status.value
            // Users who are not pro get ProRequiredException without syncManager being called.
            // Success is reported only after pushLayout returns.
            if (!status.isPro) {
                onResult(Result.failure(ProRequiredException("Remote Layout Sync")))
                return@launch
            }
            syncManager.pushLayout(layoutId)
            onResult(Result.success(Unit))
        }
    }

    fun pushAllSyncableData() {
        viewModelScope.launch {
            val status = entitlementManager.status.value
            // Users who are not pro are skipped with no callback or error.
            if (!status.isPro) return@launch
            syncManager.pushAllSyncableData()
        }
    }

    fun syncFromServer() {
        viewModelScope.launch {
            layoutRepository.syncPublishedLayouts(LayoutConfig.DEFAULT_PROFILE)
        }
    }
}
