/*
 * Exposes the locally stored group templates to the UI and routes create, rename, delete, import,
 * export and push requests to the repositories, using the view model's coroutine scope. Creating
 * the view model starts a sync of published templates for the default profile. Create and push
 * read the entitlement flow once before acting. Their outcomes go back through callbacks rather
 * than through observable state.
 */
package ch.renridex.drivehub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.repository.GroupTemplateRepository
import ch.renridex.drivehub.data.repository.GroupTemplateSyncRepository
import ch.renridex.drivehub.data.sync.SyncManager
import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.domain.GroupTemplateExport
import ch.renridex.drivehub.entitlement.EntitlementManager
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.data.remote.LayoutConfig
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GroupTemplateManagementViewModel(
    private val repository: GroupTemplateRepository,
    private val syncRepository: GroupTemplateSyncRepository,
    private val syncManager: SyncManager,
    private val entitlementManager: EntitlementManager
) : ViewModel() {

    /**
     * Until the repository emits, collectors see an empty list. Sharing continues for 5 seconds
     * after the last collector leaves, so a quick resubscribe reuses the same upstream.
     */
    val templates: StateFlow<List<GroupTemplate>> = repository.observeTemplates()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        // Runs once per view model instance; the UI can call syncFromServer again to refresh.
        syncFromServer()
    }

    fun syncFromServer() {
        viewModelScope.launch {
            syncRepository.syncPublishedTemplates(LayoutConfig.DEFAULT_PROFILE)
        }
    }

    fun createTemplate(name: String, onDone: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            // first() takes the current entitlement value and stops collecting, so later
            // entitlement changes do not affect this call.
            val isPro = entitlementManager.isPro().first()
            if (!isPro) {
                val currentSize = repository.getTemplates().size
                // The count comes from getTemplates rather than the templates state flow, which
                // may still hold its empty initial value. With 5 templates a non-pro create fails
                // and nothing is written; with 4 it goes ahead.
                if (currentSize >= 5) {
                    onDone(Result.failure(QuotaExceededException(5, "group templates")))
                    return@launch
                }
            }
            repository.createTemplate(name, emptyList())
            onDone(Result.success(Unit))
        }
    }

    fun rename(id: String, name: String) {
        viewModelScope.launch { repository.updateTemplate(id, name) }
    }

    fun delete(id: String) {
        viewModelScope.launch { repository.deleteTemplate(id) }
    }

    suspend fun getExportData(id: String): String? = repository.getExportData(id)

    fun importTemplate(jsonData: String) {
        viewModelScope.launch { repository.importTemplate(jsonData) }
    }
    
    var pendingExportData: String? = null

    fun pushTemplate(templateId: String, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val isPro = entitlementManager.isPro().first()
            if (!isPro) {
                onResult(Result.failure(ProRequiredException("Remote Template Sync")))
                return@launch
            }
            // A missing template is reported through the callback instead of being thrown.
            val template = repository.getTemplate(templateId) ?: run {
                onResult(Result.failure(Exception("Template not found")))
                return@launch
            }
            // Carries the sync id and revision along with the content, so the saved draft keeps
            // the template's sync identity.
            val export = GroupTemplateExport(
                templateName = template.name,
                children = template.children,
                clipContent = template.clipContent,
                syncId = template.syncId,
                revision = template.revision
            )
            
            syncRepository.saveDraft(
                profile = LayoutConfig.DEFAULT_PROFILE,
                name = template.name,
                export = export
            )
            // Success is reported only after saveDraft has returned.
            onResult(Result.success(Unit))
        }
    }
}
