/*
 * Manages group templates: the list comes from the view model's templates flow, and a
 * GroupTemplateItemContent built from that list, the view model, the scope, the export launcher
 * and the NavController draws the rows. Import and export go through the system document pickers.
 * A picked file is read or written on Dispatchers.IO by importTemplateFile or writeExportData, and
 * a cancelled export clears vm.pendingExportData. New templates come from NameDialog, and
 * createTemplate's result goes to UpgradeRedirectHandler. TemplateRow keeps its own rename and
 * delete-confirm flags, so each row's dialogs open independently.
 */
package ch.renridex.drivehub.ui.templates

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.ui.layouts.NameDialog
import ch.renridex.drivehub.ui.viewmodel.GroupTemplateManagementViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lists the group templates; create, import, sync and per-row rename/delete/export/push. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupTemplateManagementScreen(navController: NavController, vm: GroupTemplateManagementViewModel) {
    val context = LocalContext.current
    // The scope belongs to this composition, so import and export jobs launched on it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read once per composition: the row content holds this same list, so the lazy list never counts rows it lacks.
    val templates = vm.templates.collectAsState().value
    // Collected so UpgradeRedirectHandler reads the current entitlement status.
    (context.applicationContext as? DriveHubApplication)?.container?.entitlementManager?.status?.collectAsState()
    // Both flags are plain remember state, so a configuration change closes the create dialog and
    // clears the message.
    var showCreate by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // CreateDocument asks for a target file with MIME type application/json. A null uri means the
    // picker was cancelled, and the pending export data is dropped.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) vm.pendingExportData = null
        else scope.launch(Dispatchers.IO) { writeExportData(context, uri, vm) }
    }
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { importTemplateFile(context, uri, vm) }
    }
    // Rebuilt on every composition with the current list, the same one whose size is given as the
    // item count below.
    val itemContent = GroupTemplateItemContent(templates, vm, scope, createDocumentLauncher, context, navController)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group Templates") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { vm.syncFromServer() }) {
                        Icon(Icons.Default.CloudSync, contentDescription = "Sync from Server")
                    }
                    IconButton(onClick = { openDocumentLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }) {
                        Icon(Icons.Default.FileDownload, contentDescription = "Import Template")
                    }
                    IconButton(onClick = { showCreate = true }) {
                        Icon(Icons.Default.Add, contentDescription = "New Template")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            message?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
            // The empty hint is drawn above an empty LazyColumn, not in its place.
            if (templates.isEmpty()) Text("No group templates yet.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                // Count, key and content type are all derived from the same templates list, and
                // the key takes each entry's id.
                items(
                    count = templates.size,
                    key = GroupTemplateItemKey({ (it as GroupTemplate).id }, templates),
                    contentType = GroupTemplateItemContentType(NullKey, templates),
                ) { index -> itemContent(this, index) }
            }
        }
    }

    // The dialog closes before createTemplate runs, so a failed create does not reopen it.
    if (showCreate) {
        NameDialog(
            title = "New Group Template",
            initial = "",
            onDismiss = { showCreate = false },
            onConfirm = { name ->
                showCreate = false
                // A quota failure sends a free user to the upgrade screen.
                vm.createTemplate(name) { result ->
                    UpgradeRedirectHandler(context, navController)(result)
                    // The handler sees every result first; the confirmation naming the entered
                    // template is set only on success.
                    result.onSuccess { message = "Template \"$name\" created" }
                }
            }
        )
    }
}

@Composable
internal fun TemplateRow(
    template: GroupTemplate,
    onEdit: (String) -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    onShare: (String) -> Unit,
) {
    // Both flags belong to this row alone and start false; since rows are keyed by template id,
    // they stay with the template rather than its position.
    var renaming by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The subtitle counts the children and appends the description only when it is non-null, e.g.
    // 3 children and "Dash" give "3 element(s)  ·  Dash".
    ListItem(
        headlineContent = { Text(template.name) },
        supportingContent = {
            Text("${template.children.size} element(s)" + (template.description?.let { "  ·  $it" } ?: ""))
        },
        trailingContent = {
            Row {
                IconButton(onClick = { renaming = true }) { Icon(Icons.Default.Edit, contentDescription = "Rename") }
                IconButton(onClick = onExport) { Icon(Icons.Default.FileUpload, contentDescription = "Export") }
                // Push passes the template id, while export passes nothing, so the caller's export
                // lambda must already know its template.
                IconButton(onClick = { onShare(template.id) }) { Icon(Icons.Default.CloudUpload, contentDescription = "Push to Server") }
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
    HorizontalDivider()
    if (renaming) {
        // The dialog opens with the current name; confirming passes the new name to onEdit and
        // closes it.
        NameDialog("Rename Template", template.name, onDismiss = { renaming = false }) { onEdit(it); renaming = false }
    }
    if (confirmDelete) {
        // Confirm closes the dialog before calling onDelete; dismiss and Cancel only close it.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete Template") },
            text = { Text("Delete \"${template.name}\"?") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}
