/*
 * Renders one lazy-list entry: the element at the given index is cast to GroupTemplate and drawn
 * with TemplateRow. Its edit, delete, export and share callbacks are built from the view model,
 * coroutine scope, document launcher, context and nav controller, and are cached with remember so
 * recompositions reuse them.
 */
package ch.renridex.drivehub.ui.templates

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel
import kotlinx.coroutines.CoroutineScope

class GroupTemplateItemContent(
    private val items: List<Any?>,
    private val vm: GroupTemplateManagementViewModel,
    private val scope: CoroutineScope,
    private val createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Any element that isn't a GroupTemplate throws ClassCastException here, and index must
        // lie within items.
        val template = items[index] as GroupTemplate
        val onEdit = remember(vm, template) { RenameTemplateHandler(vm, template) }
        val onDelete = remember(vm, template) { DeleteTemplateHandler(vm, template) }
        // The qualified this is needed because the LazyItemScope parameter named scope shadows the
        // CoroutineScope property, and the export handler takes the coroutine scope.
        val onExport = remember(this@GroupTemplateItemContent.scope, vm, template, createDocumentLauncher) {
            ExportTemplateHandler(this@GroupTemplateItemContent.scope, vm, template, createDocumentLauncher)
        }
        // This handler is keyed without template, so it is kept while vm, context and
        // navController stay the same.
        val onShare = remember(vm, context, navController) { PushTemplateHandler(vm, context, navController) }
        TemplateRow(
            template = template,
            onEdit = onEdit,
            onDelete = onDelete,
            onExport = onExport,
            onShare = onShare
        )
    }
}
