package ch.renridex.drivehub.ui.layouts

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.ui.navigation.Routes
import ch.renridex.drivehub.ui.viewmodel.LayoutManagementViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lists the layouts; create, import, sync and per-row rename/duplicate/delete/export/push/edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LayoutManagementScreen(navController: NavController, vm: LayoutManagementViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val layouts by vm.layouts.collectAsState()
    val active = vm.activeLayout.collectAsState()
    // Collected so the entitlement status read by the VM and PushLayoutAction is current, not the
    // initial "Checking" of a flow nobody observes.
    (context.applicationContext as? DriveHubApplication)?.container?.entitlementManager?.status?.collectAsState()

    val pendingExportData = remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }

    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) pendingExportData.value = null
        else scope.launch(Dispatchers.IO) { WriteExportAction(context, uri, pendingExportData)(this) }
    }
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { importLayoutFile(context, uri, vm) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Layouts") },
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
                        Icon(Icons.Default.FileDownload, contentDescription = "Import Layout")
                    }
                    IconButton(onClick = { showCreate = true }) {
                        Icon(Icons.Default.Add, contentDescription = "New Layout")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            message?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
            if (layouts.isEmpty()) {
                Text("No layouts yet.", Modifier.padding(16.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = layouts.size,
                    key = ItemKeyLookup({ it.id }, layouts),
                    contentType = ItemContentTypeLookup(NullContentType, layouts),
                ) { index ->
                    LayoutListItem(
                        layouts, index, vm, scope, createDocumentLauncher, context, navController,
                        active, pendingExportData,
                    )
                }
            }
        }
    }

    if (showCreate) {
        CreateLayoutDialog(
            onDismiss = { showCreate = false },
            onCreate = { name, dpi, width, height ->
                vm.createLayout(name, dpi, width, height) { result ->
                    result.onSuccess { showCreate = false; message = "Layout \"$name\" created" }
                    result.onFailure {
                        showCreate = false
                        if (it is QuotaExceededException) navController.navigate(Routes.Upgrade)
                        else message = "Create failed: ${it.message}"
                    }
                }
            }
        )
    }
}

/** A quota failure (free layout limit) sends the user to the upgrade screen. */
internal fun upgradeOnQuota(result: Result<Long>, navController: NavController) {
    result.onFailure { if (it is QuotaExceededException) navController.navigate(Routes.Upgrade) }
}

/** Makes the layout active and opens the launcher in edit mode on it. */
internal fun openLayoutEditor(
    vm: LayoutManagementViewModel,
    context: Context,
    navController: NavController,
    layout: LauncherLayout,
) {
    SwitchLayoutAction(vm, layout)()
    navController.navigate(Routes.LauncherEdit)
}

@Composable
internal fun LayoutRow(
    layout: LauncherLayout,
    selected: Boolean,
    onActivate: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onDuplicate: () -> Unit,
    onExport: () -> Unit,
    onEditLayout: (LauncherLayout) -> Unit,
    onPush: () -> Unit = {},
) {
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    ListItem(
        modifier = Modifier.clickable(onClick = onActivate),
        leadingContent = {
            Icon(
                if (selected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = if (selected) "Active" else "Activate",
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            )
        },
        headlineContent = { Text(layout.name) },
        supportingContent = {
            Text("${layout.designWidth}×${layout.designHeight} @ ${layout.targetDpi} dpi" + if (selected) "  ·  active" else "")
        },
        trailingContent = {
            Row {
                IconButton(onClick = { onEditLayout(layout) }) { Icon(Icons.Default.Edit, contentDescription = "Edit Layout") }
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Rename") }, leadingIcon = { Icon(Icons.Default.Edit, null) },
                        onClick = { menuOpen = false; renaming = true })
                    DropdownMenuItem(text = { Text("Duplicate") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
                        onClick = { menuOpen = false; onDuplicate() })
                    DropdownMenuItem(text = { Text("Export") }, leadingIcon = { Icon(Icons.Default.FileUpload, null) },
                        onClick = { menuOpen = false; onExport() })
                    DropdownMenuItem(text = { Text("Push to Server") }, leadingIcon = { Icon(Icons.Default.CloudUpload, null) },
                        onClick = { menuOpen = false; onPush() })
                    DropdownMenuItem(text = { Text("Delete") }, leadingIcon = { Icon(Icons.Default.Delete, null) },
                        onClick = { menuOpen = false; confirmDelete = true })
                }
            }
        }
    )
    HorizontalDivider()

    if (renaming) {
        NameDialog(
            title = "Rename Layout",
            initial = layout.name,
            onDismiss = { renaming = false },
            onConfirm = { onRename(it); renaming = false }
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete Layout") },
            text = { Text("Delete \"${layout.name}\"?") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

/** Asks for a name; a blank name is refused. The result is trimmed. */
@Composable
internal fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    var error by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error = false },
                label = { Text("Name") },
                isError = error,
                supportingText = if (error) ({ Text("Name must not be empty") }) else null,
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { if (name.isBlank()) error = true else onConfirm(name.trim()) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun CreateLayoutDialog(onDismiss: () -> Unit, onCreate: (String, Int, Int, Int) -> Unit) {
    var name by remember { mutableStateOf("") }
    var dpi by remember { mutableStateOf("160") }
    var width by remember { mutableStateOf("1280") }
    var height by remember { mutableStateOf("720") }
    var error by remember { mutableStateOf<String?>(null) }
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New Layout") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it; error = null }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(dpi, { dpi = it; error = null }, label = { Text("Target DPI") }, singleLine = true, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(width, { width = it; error = null }, label = { Text("Design width (px)") }, singleLine = true, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(height, { height = it; error = null }, label = { Text("Design height (px)") }, singleLine = true, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val d = dpi.trim().toIntOrNull()
                val w = width.trim().toIntOrNull()
                val h = height.trim().toIntOrNull()
                error = when {
                    name.isBlank() -> "Name must not be empty"
                    d == null || d <= 0 || w == null || w <= 0 || h == null || h <= 0 -> "DPI, width and height must be positive numbers"
                    else -> null
                }
                if (error == null) onCreate(name.trim(), d!!, w!!, h!!)
            }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
