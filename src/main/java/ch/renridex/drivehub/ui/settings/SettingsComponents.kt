/*
 * Shared Compose building blocks for the settings screens: a scaffold with a back arrow, labelled
 * rows for navigation, switches, sliders and dropdowns, a text field with focus reporting,
 * coloured status cards and a server and registration form. Every row helper puts SettingsLabel in
 * a weight(1f) slot, so the title takes the free width and the control sits at the end. Most state
 * stays with callers: values come in as parameters and changes go out through callbacks. The
 * exceptions are the dropdown's open flag and the form's typed text. LicenseSection and
 * CanbusStatusCard read flows from DriveHubApplication's container themselves, and
 * shareCarSettingLog hands a text file to the share sheet.
 */
package ch.renridex.drivehub.ui.settings

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.ui.viewmodel.SettingsUiState
import java.io.File

/**
 * Top bar with the title and a back arrow that pops the back stack; the content gets the
 * scaffold's inner padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScaffold(title: String, navController: NavController, content: @Composable (PaddingValues) -> Unit) {
    // The content lambda has to apply the padding it is given, or its first rows are drawn under
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Popping returns to the previous destination; on the start destination
                        // popBackStack returns false and nothing happens.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding -> content(padding) }
}

@Composable
fun SettingsSectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

/**
 * A tappable row. onClick wins over navigation; without onClick the row navigates to route.
 */
@Composable
fun SettingsNavigationItem(
    title: String,
    subtitle: String?,
    icon: ImageVector? = null,
    navController: NavController? = null,
    route: String? = null,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Only one action runs per tap: a set onClick makes route ignored. With neither
                // onClick nor route, or a route but no navController, the tap does nothing.
                if (onClick != null) onClick() else if (route != null) navController?.navigate(route)
            }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 16 dp spacer exists only together with the icon, so in rows without an icon the
        // label starts at the row's edge.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
        }
        SettingsLabel(title, subtitle, Modifier.weight(1f))
        // The chevron is decorative and has a null description; the row's clickable modifier
        // carries the action.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

@Composable
private fun SettingsLabel(title: String, subtitle: String?, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, fontWeight = FontWeight.Medium)
        // Null and empty subtitles both drop the second line, so the label shrinks to a single
        // line instead of leaving a blank one.
        if (!subtitle.isNullOrEmpty()) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

@Composable
fun SettingsSwitchItem(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A tap anywhere on the row passes the negated current value to the same callback the Switch
    // uses, so callers see one path either way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsLabel(title, subtitle, Modifier.weight(1f))
        // The switch is controlled: it shows checked as passed in and only flips after the caller
        // updates its state and this recomposes.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun SettingsSliderItem(
    title: String,
    subtitle: String?,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    valueText: String? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingsLabel(title, subtitle, Modifier.weight(1f))
            if (valueText != null) Text(valueText, color = MaterialTheme.colorScheme.primary)
        }
        // coerceIn keeps the thumb inside valueRange when the given value lies outside it. A
        // stored 120 with range 0f..100f is drawn at 100, and the value itself changes only when
        // the user drags and onValueChange fires. steps counts the stops between the two ends, so
        // steps = 3 on 0f..100f allows 0, 25, 50, 75 and 100.
        Slider(value = value.coerceIn(valueRange), onValueChange = onValueChange, valueRange = valueRange, steps = steps)
    }
}

/**
 * A row with a dropdown; the stored value is the option string itself.
 */
@Composable
fun SettingsSelectItem(
    title: String,
    subtitle: String?,
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
) {
    // The open flag uses remember rather than rememberSaveable, so a configuration change closes
    // the menu.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsLabel(title, subtitle, Modifier.weight(1f))
        Box {
            OutlinedButton(onClick = { expanded = true }) {
                // selectedOption is shown as given, even when it is not among options.
                Text(selectedOption)
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking an entry reports it and closes the menu. Picking the option that is
                // already selected is reported again, not filtered.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            onOptionSelected(option)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * onFocusChange gets true when the field gains focus and false when it loses it. A password
 * keyboard also hides the text.
 */
@Composable
fun SettingsTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onFocusChange: ((Boolean) -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
) {
    // One interaction source is kept per field, so the LaunchedEffect keyed on it starts once and
    // is not restarted by recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // rememberUpdatedState lets the long-running collector call the newest onFocusChange passed
    // in, not the one captured when the effect launched.
    val currentOnFocusChange by rememberUpdatedState(onFocusChange)
    LaunchedEffect(interactionSource) {
        // collect suspends for as long as the field is in composition and is cancelled with it. A
        // null callback just skips the call.
        interactionSource.interactions.collect(FocusChangeCollector { currentOnFocusChange?.invoke(it) })
    }
    // The field gets the same interactionSource, so its focus events reach the collector above;
    // with a source of its own, onFocusChange would never be called.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = supportingText,
        keyboardOptions = keyboardOptions,
        visualTransformation = if (keyboardOptions.keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        singleLine = singleLine,
        interactionSource = interactionSource,
    )
}

@Composable
fun PermissionCard(title: String, description: String, onClick: () -> Unit) {
    // The error-container colours flag the missing permission. The whole card is the tap target,
    // so onClick runs from anywhere on it.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
            Text("Tap to grant", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

/**
 * A null versionName and any exception from the lookup, such as an unknown package, both yield
 * "?".
 */
private fun appVersionName(context: Context): String = try {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
} catch (e: Exception) {
    "?"
}

@Composable
fun AppVersionSettingsItem() {
    val context = LocalContext.current
    // The version is looked up again on every composition and is not cached.
    SettingsLabel("App Version", appVersionName(context))
}

/**
 * Shows the current licence state; it only reads the entitlement status.
 */
@Composable
fun LicenseSection() {
    // The application context is cast to DriveHubApplication to reach its container.
    val app = LocalContext.current.applicationContext as DriveHubApplication
    // collectAsState recomposes this section whenever the status flow emits, so the label follows
    // changes while the screen is shown.
    val status by app.container.entitlementManager.status.collectAsState()
    SettingsSectionTitle("License")
    // isPro alone picks both lines, so title and subtitle always switch together.
    SettingsLabel(
        if (status.isPro) "DriveHub Pro" else "DriveHub Free",
        if (status.isPro) "All Pro features are unlocked" else "Pro features can be unlocked in the upgrade screen"
    )
}

@Composable
fun FooterSection() {
    val context = LocalContext.current
    Column {
        Spacer(modifier = Modifier.height(8.dp))
        // Same lookup as AppVersionSettingsItem, so both show "?" in the same cases.
        Text(
            text = "DriveHub Version ${appVersionName(context)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        Spacer(modifier = Modifier.height(32.dp))
    }
}

@Composable
private fun StatusCard(title: String, lines: List<String>, ok: Boolean) {
    // ok chooses primaryContainer, otherwise surfaceVariant; callers decide what counts as ok.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (ok) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            // One small Text per entry, in list order; an empty list leaves only the title.
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun OBDStatusCard(uiState: SettingsUiState) {
    // The title uses the enum constant's name as declared, e.g. "OBD Status: RUNNING". A null
    // adapter address reads "none selected". Only RUNNING counts as ok; every other status gets
    // the neutral colour.
    StatusCard(
        "OBD Status: ${uiState.connectionStatus.name}",
        listOf(
            "Data source: ${uiState.obdDataSource}",
            "Adapter: ${uiState.obdDeviceAddress ?: "none selected"}",
            "Protocol: ${uiState.obdProtocol}",
        ),
        uiState.connectionStatus == ConnectionStatus.RUNNING
    )
}

@SuppressLint("MissingPermission")
@Composable
fun DeviceItem(device: BluetoothDevice, isSelected: Boolean, onClick: () -> Unit) {
    // Reading the name needs BLUETOOTH_CONNECT from API 31; without it only the address is shown.
    val name = try { device.name } catch (e: SecurityException) { null }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Bluetooth, contentDescription = null)
        Spacer(Modifier.width(16.dp))
        // When the name is null or could not be read, the row shows "Unknown device" and keeps the
        // address as the subtitle, so each device stays identifiable.
        SettingsLabel(name ?: "Unknown device", device.address, Modifier.weight(1f))
        // isSelected comes from the caller; only that row gets the check mark.
        if (isSelected) Icon(Icons.Default.CheckCircle, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun MqttStatusCard(status: ConnectionStatus, host: String) {
    // ifBlank covers both empty and whitespace-only hosts, e.g. "  " reads "Broker: not set".
    StatusCard(
        "MQTT: ${status.name}",
        listOf("Broker: ${host.ifBlank { "not set" }}"),
        status == ConnectionStatus.RUNNING
    )
}

@Composable
fun LogStatsCard(totalLogged: Long, totalSent: Long, queueSize: Int, onClear: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Log Statistics", fontWeight = FontWeight.Bold)
                Text("Logged: $totalLogged", style = MaterialTheme.typography.bodySmall)
                Text("Sent: $totalSent", style = MaterialTheme.typography.bodySmall)
                Text("Queued: $queueSize", style = MaterialTheme.typography.bodySmall)
            }
            // Clear only calls onClear; the counters change once the caller passes new values.
            TextButton(onClick = onClear) { Text("Clear") }
        }
    }
}

@Composable
fun CanbusStatusCard() {
    val app = LocalContext.current.applicationContext as DriveHubApplication
    // State comes from the container's CAN bus manager and is collected, so the card updates live
    // while it is shown.
    val state by app.container.canbusManager.state.collectAsState()
    // The card is highlighted while ACC is on. The speed unit follows speedUnitImperial, so 50
    // with the flag set reads "50 mph". The outside temperature is always labelled °C.
    StatusCard(
        "CAN bus: ACC ${if (state.isAccOn) "on" else "off"}",
        listOf(
            "Speed: ${state.speed} ${if (state.speedUnitImperial) "mph" else "km/h"}, RPM: ${state.rpm}",
            "Outside: ${state.outTemp} °C, Reverse: ${state.isReverse}",
            "Phone link: ${state.zlinkStatus}",
        ),
        state.isAccOn
    )
}

/**
 * Server URL, device id and registration by pairing code. The typed text is sent only on the
 * buttons.
 */
@Composable
fun LayoutServerRegistration(
    state: SettingsUiState,
    onRegister: (String) -> Unit,
    onClear: () -> Unit,
    onSetUrl: (String) -> Unit,
) {
    // Keying rememberSaveable on state.layoutServerUrl resets the typed text whenever the stored
    // URL changes, dropping unsaved edits. Otherwise the text survives recomposition and rotation.
    var url by rememberSaveable(state.layoutServerUrl) { mutableStateOf(state.layoutServerUrl) }
    // The pairing code has no key, so it is kept across recomposition and rotation until the user
    // edits it.
    var pairingCode by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsSectionTitle("Layout Server")
        SettingsTextField("Server URL", url, { url = it }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        // Save stays disabled for blank input and for input that equals the stored URL after
        // trimming, e.g. " host " against a stored "host".
        Button(onClick = { onSetUrl(url.trim()) }, enabled = url.isNotBlank() && url.trim() != state.layoutServerUrl) {
            Text("Save URL")
        }
        SettingsSectionTitle("Device Registration")
        SettingsLabel("Device ID", state.layoutDeviceId.ifBlank { "-" })
        SettingsLabel("Status", if (state.layoutDeviceRegistered) "Registered" else "Not registered")
        // A registered device shows only the clear button; the pairing field and Register appear
        // only while unregistered.
        if (state.layoutDeviceRegistered) {
            OutlinedButton(onClick = onClear) { Text("Clear Registration") }
        } else {
            SettingsTextField("Pairing Code", pairingCode, { pairingCode = it })
            // The code is trimmed before it is sent, so "  1234 " registers as "1234"; a
            // whitespace-only code leaves the button disabled.
            Button(onClick = { onRegister(pairingCode.trim()) }, enabled = pairingCode.isNotBlank()) {
                Text("Register Device")
            }
        }
        // The auth message appears after the controls in both branches and vanishes once the state
        // holds null.
        state.layoutAuthMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
    }
}

/**
 * Shares the CarSetting dump (filesDir/carsetting_dump.txt) as plain text, so no FileProvider is
 * needed. Only the last 100,000 characters are sent, to stay within the intent size limit.
 */
fun shareCarSettingLog(context: Context) {
    val file = File(context.filesDir, "carsetting_dump.txt")
    // A missing file and an empty one both end here with a toast, so no empty share is started.
    if (!file.exists() || file.length() == 0L) {
        Toast.makeText(context, "No CarSetting log found", Toast.LENGTH_SHORT).show()
        return
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "carsetting_dump.txt")
        // readText loads the whole file before takeLast trims it; a file shorter than the limit is
        // sent whole.
        putExtra(Intent.EXTRA_TEXT, file.readText().takeLast(100_000))
    }
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when context is not an Activity, which
    // Android otherwise refuses.
    context.startActivity(Intent.createChooser(send, "Share CarSetting Log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
