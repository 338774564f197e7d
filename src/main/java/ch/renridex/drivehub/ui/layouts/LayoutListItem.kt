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
private fun LazyItemScope.LayoutListItem(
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
  // Compares by id, so no row is selected while there is no active layout.
  val selected = active.value?.id == layout.id

  // Each callback is remembered against the layout it acts on, so LayoutRow gets the same lambda
  // until that layout or view model changes.
  val activate = remember(vm, layout) { { activateLayout(vm, layout) } }
  val rename = remember(vm, layout) { { name: String -> renameLayout(vm, layout, name) } }
  val delete = remember(vm, layout) { { deleteLayout(vm, layout) } }
  val duplicate = remember(vm, layout) { { duplicateLayout(vm, layout) } }
  val export =
    remember(scope, vm, layout, createDocumentLauncher) {
      { exportLayout(scope, vm, layout, createDocumentLauncher, pendingExportData) }
    }
  // The layout comes in as an argument, so this callback is not keyed on the row's layout.
  val edit = remember(vm, context, navController) { { layout: LauncherLayout -> openLayoutEditor(vm, context, navController, layout) } }

  LayoutRow(
    layout = layout,
    selected = selected,
    onActivate = activate,
    onRename = rename,
    onDelete = delete,
    onDuplicate = duplicate,
    onExport = export,
    onEditLayout = edit,
  )
}
