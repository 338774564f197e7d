/*
 * Renders one row of the layout list. It takes the layout at index and marks it selected when its
 * id matches the active layout's id. It then builds remembered action objects for that layout and
 * hands them to LayoutRow as callbacks.
 */
package ch.renridex.drivehub.ui.layouts

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.LayoutListItem(
  items: List<LauncherLayout>,
  index: Int,
  vm: LayoutManagementViewModel,
  scope: CoroutineScope,
  createDocumentLauncher: ManagedActivityResultLauncher<String, Uri?>,
  context: Context,
  navController: NavController,
  active: State<LauncherLayout?>,
  pendingExportData: MutableState<String?>,
) {
  val layout = items[index]
  val selected = active.value?.id == layout.id

  // Each action is remembered with its inputs as keys, so it is rebuilt only when one of those
  // inputs changes.
  val activate = remember(vm, layout) { SwitchLayoutAction(vm, layout) }
  val rename = remember(vm, layout) { RenameLayoutAction(vm, layout) }
  val delete = remember(vm, layout) { DeleteLayoutAction(vm, layout) }
  val duplicate = remember(vm, layout, navController) { DuplicateLayoutAction(vm, layout) { result -> upgradeOnQuota(result, navController) } }
  // pendingExportData is not a remember key, so a new state object passed in later is only used
  // after another key changes.
  val export =
    remember(scope, vm, layout, createDocumentLauncher) {
      ExportLayoutAction(scope, vm, layout, createDocumentLauncher, pendingExportData)
    }
  val edit = remember(vm, context, navController) { { layout: LauncherLayout -> openLayoutEditor(vm, context, navController, layout) } }
  // This action is not keyed on the layout; the row passes layout.id when onPush fires.
  val push = remember(vm, context, navController) { PushLayoutAction(vm, context, navController) }

  LayoutRow(
    layout = layout,
    selected = selected,
    onActivate = activate,
    onRename = rename,
    onDelete = delete,
    onDuplicate = duplicate,
    onExport = export,
    onEditLayout = edit,
    onPush = { push(layout.id) },
  )
}
