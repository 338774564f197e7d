/*
 * Shows the stored triggers in a list and opens a form for each trigger kind, converting between
 * domain Trigger objects and a flat map of form strings. To open the editor, a snapshot map is
 * filled with defaultFields and then overlaid with fieldsOf for an existing trigger. TextRow,
 * SwitchRow, ChoiceRow and DaysRow write strings into that same map, and buildTrigger reads it
 * back, throwing InvalidInput on bad entries. Save passes the built trigger to
 * TriggersViewModel.saveTrigger and acts on the returned Result. kindOf, fieldsOf, buildTrigger
 * and describe all switch on trigger type or kind, so the form keys they use must stay in step.
 */
package ch.renridex.drivehub.ui.triggers

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ch.renridex.drivehub.domain.Action
import ch.renridex.drivehub.domain.Trigger
import ch.renridex.drivehub.entitlement.exception.ProRequiredException
import ch.renridex.drivehub.entitlement.exception.QuotaExceededException
import ch.renridex.drivehub.obd.model.ConnectionStatus
import ch.renridex.drivehub.obd.model.OBDParameter
import ch.renridex.drivehub.ui.elementeditor.components.ActionListEditor
import ch.renridex.drivehub.ui.navigation.Routes
import ch.renridex.drivehub.ui.viewmodel.AppViewModelFactory
import java.util.UUID

/** The 21 trigger kinds; `pro` marks the kinds TriggersViewModel refuses for free users. */
private enum class TriggerKind(val label: String, val pro: Boolean = false) {
    /**
     * Declaration order is the order of the kind picker, which lists TriggerKind.entries; the
     * label appears both there and as the headline of each list row.
     */
    APP_START("App running"),
    BATTERY("Battery level"),
    CANBUS_BOOLEAN("CAN bus switch state"),
    /**
     * On this screen, pro only adds the "Pro" markers and the editor notice; the form still opens
     * and fills normally, and any refusal comes back from saveTrigger as a failure.
     */
    CANBUS_EVENT("CAN bus broadcast", pro = true),
    CANBUS_KEY("CAN bus key", pro = true),
    CANBUS_VALUE("CAN bus value", pro = true),
    CONNECTION_STATE("Bluetooth / network connection"),
    HEADPHONE("Headphones"),
    MEDIA_PLAYING("Media playing"),
    MEDIA_STATE_VALUE("Media state value"),
    MQTT_CONNECTION("MQTT connection", pro = true),
    OBD_VALUE("OBD value"),
    OBD_CONNECTION("OBD connection status"),
    ORIENTATION("Screen orientation"),
    SCREEN_STATE("Screen on/off"),
    SUN("Sunrise / sunset"),
    SYSTEM_START("System start"),
    TIME("Time window"),
    TRIGGER_GROUP("Trigger group (AND / OR)", pro = true),
    WEATHER("Weather"),
    WIFI("Wi-Fi"),
}

/**
 * This when is an expression with no else branch, so it compiles only while it covers every
 * Trigger subtype; a new subtype needs a branch here and a TriggerKind entry.
 */
private fun kindOf(t: Trigger): TriggerKind = when (t) {
    is Trigger.AppStartTrigger -> TriggerKind.APP_START
    is Trigger.BatteryTrigger -> TriggerKind.BATTERY
    is Trigger.CanbusBooleanTrigger -> TriggerKind.CANBUS_BOOLEAN
    is Trigger.CanbusEventTrigger -> TriggerKind.CANBUS_EVENT
    is Trigger.CanbusKeyTrigger -> TriggerKind.CANBUS_KEY
    is Trigger.CanbusValueTrigger -> TriggerKind.CANBUS_VALUE
    is Trigger.ConnectionStateTrigger -> TriggerKind.CONNECTION_STATE
    is Trigger.HeadphoneTrigger -> TriggerKind.HEADPHONE
    is Trigger.MediaPlayingTrigger -> TriggerKind.MEDIA_PLAYING
    is Trigger.MediaStateValueTrigger -> TriggerKind.MEDIA_STATE_VALUE
    is Trigger.MqttConnectionTrigger -> TriggerKind.MQTT_CONNECTION
    is Trigger.OBDValueTrigger -> TriggerKind.OBD_VALUE
    is Trigger.ObdConnectionTrigger -> TriggerKind.OBD_CONNECTION
    is Trigger.OrientationTrigger -> TriggerKind.ORIENTATION
    is Trigger.ScreenStateTrigger -> TriggerKind.SCREEN_STATE
    is Trigger.SunTrigger -> TriggerKind.SUN
    is Trigger.SystemStartTrigger -> TriggerKind.SYSTEM_START
    is Trigger.TimeTrigger -> TriggerKind.TIME
    is Trigger.TriggerGroup -> TriggerKind.TRIGGER_GROUP
    is Trigger.WeatherTrigger -> TriggerKind.WEATHER
    is Trigger.WifiTrigger -> TriggerKind.WIFI
}

// Option lists: the values TriggerManager compares against.
private val numericOperators = listOf("<", "<=", ">", ">=", "==", "!=").map { it to it }
/**
 * Each option is a (stored value, shown text) pair; ChoiceRow writes the first element into the
 * field map and displays the second, and here the two are the same string.
 */
private val textOperators = listOf("==", "!=", "contains").map { it to it }
/**
 * These names pass unchanged into the trigger's property string; defaultFields preselects isAccOn
 * from this list, and speed from canbusValueProperties for CANBUS_VALUE.
 */
private val canbusBooleanProperties = listOf(
    "isAccOn", "isReverse", "brakeState", "isLightOn", "acEnabled", "isAutoMode",
    "isRecirculation", "isSleeping", "zlinkConnected", "doorAnyOpen",
).map { it to it }
private val canbusValueProperties = listOf(
    "rpm", "speed", "acTemperature", "outTemp", "fanSpeed", "averageConsumption",
    "currentConsumption", "steeringAngle",
).map { it to it }
private val mediaFields = listOf("sourceId", "title", "artist", "album", "playerPackage").map { it to it }
/**
 * Here the stored value differs from the shown text: the map holds "BLUETOOTH" while the button
 * reads "Bluetooth".
 */
private val connectionTypes = listOf("BLUETOOTH" to "Bluetooth", "NETWORK" to "Network")
private val orientations = listOf("LANDSCAPE", "PORTRAIT", "SQUARE").map { it to it }
private val sunPhases = listOf("SUNRISE" to "Sunrise", "SUNSET" to "Sunset")
private val logicOperators = listOf("AND" to "All (AND)", "OR" to "Any (OR)")
private val chargingOptions = listOf("ANY" to "Any", "YES" to "Charging", "NO" to "Not charging")
/**
 * "ANY" is not an integer, so buildTrigger's toIntOrNull turns it into a null buttonState, while
 * "0" and "1" become 0 and 1; fieldsOf maps null back to "ANY".
 */
private val buttonStates = listOf("ANY" to "Any", "0" to "Pressed (0)", "1" to "Released (1)")
/**
 * Days are numbered with Sunday as 1 and Monday as 2 but listed Monday first; DaysRow stores the
 * numbers, and describe finds each stored number here with first, which needs the number to be
 * present.
 */
private val dayNames = listOf(2 to "Mon", 3 to "Tue", 4 to "Wed", 5 to "Thu", 6 to "Fri", 7 to "Sat", 1 to "Sun")

private fun boolText(v: Boolean) = v.toString()
/**
 * Drops the fraction for whole values so the form shows 60 rather than 60.0: 60f gives toLong 60,
 * 60f equals v, so "60"; 12.5f gives 12, 12f differs, so "12.5".
 */
private fun num(v: Float) = if (v == v.toLong().toFloat()) v.toLong().toString() else v.toString()

/** The editable fields of [t] as form strings (keys as read by [buildTrigger]). */
private fun fieldsOf(t: Trigger): Map<String, String> = when (t) {
    is Trigger.AppStartTrigger -> mapOf("packageName" to t.packageName)
    is Trigger.BatteryTrigger -> mapOf(
        "operator" to t.operator, "level" to t.level.toString(),
        "charging" to when (t.requireCharging) { null -> "ANY"; true -> "YES"; false -> "NO" },
    )
    is Trigger.CanbusBooleanTrigger -> mapOf("property" to t.property, "state" to boolText(t.desiredState))
    is Trigger.CanbusEventTrigger -> mapOf("action" to t.action, "extraKey" to (t.extraKey ?: ""), "extraValue" to (t.extraValue ?: ""))
    is Trigger.CanbusKeyTrigger -> mapOf(
        "keyCode" to t.keyCode.toString(), "buttonState" to (t.buttonState?.toString() ?: "ANY"), "longPress" to boolText(t.longPress),
    )
    is Trigger.CanbusValueTrigger -> mapOf("property" to t.property, "operator" to t.operator, "value" to num(t.value))
    is Trigger.ConnectionStateTrigger -> mapOf("connectionType" to t.connectionType, "state" to boolText(t.desiredState))
    is Trigger.HeadphoneTrigger -> mapOf("state" to boolText(t.desiredState))
    is Trigger.MediaPlayingTrigger -> mapOf("state" to boolText(t.desiredState))
    is Trigger.MediaStateValueTrigger -> mapOf("field" to t.field, "operator" to t.operator, "value" to t.value)
    is Trigger.MqttConnectionTrigger -> mapOf("state" to boolText(t.desiredState))
    is Trigger.OBDValueTrigger -> mapOf("pid" to t.pid, "operator" to t.operator, "value" to num(t.value))
    is Trigger.ObdConnectionTrigger -> mapOf("status" to t.desiredStatus)
    is Trigger.OrientationTrigger -> mapOf("orientation" to t.desiredOrientation)
    is Trigger.ScreenStateTrigger -> mapOf("state" to boolText(t.desiredState))
    is Trigger.SunTrigger -> mapOf("phase" to t.phase)
    is Trigger.SystemStartTrigger -> emptyMap()
    is Trigger.TimeTrigger -> mapOf(
        "startTime" to (t.startTime ?: ""), "endTime" to (t.endTime ?: ""), "days" to t.daysOfWeek.joinToString(","),
    )
    is Trigger.TriggerGroup -> mapOf("logic" to t.logicOperator)
    is Trigger.WeatherTrigger -> mapOf(
        "condition" to (t.condition ?: ""), "tempOperator" to (t.temperatureOperator ?: "NONE"),
        "tempValue" to (t.temperatureValue?.let { num(it) } ?: ""),
    )
    is Trigger.WifiTrigger -> mapOf("ssid" to (t.ssid ?: ""), "state" to boolText(t.desiredState))
}

/** Defaults for a new trigger of [kind]. */
private fun defaultFields(kind: TriggerKind): Map<String, String> = mapOf(
    "operator" to if (kind == TriggerKind.MEDIA_STATE_VALUE) "==" else ">",
    "state" to "true",
    "charging" to "ANY",
    "buttonState" to "ANY",
    "longPress" to "false",
    "property" to if (kind == TriggerKind.CANBUS_VALUE) "speed" else "isAccOn",
    "connectionType" to "BLUETOOTH",
    "field" to "title",
    "pid" to OBDParameter.SPEED.pid,
    "status" to ConnectionStatus.RUNNING.name,
    "orientation" to "LANDSCAPE",
    "phase" to "SUNSET",
    "logic" to "AND",
    "tempOperator" to "NONE",
)

/**
 * The message is shown as-is in the editor's error line; the Save handler catches only this type,
 * so other exceptions from buildTrigger are not handled there.
 */
private class InvalidInput(message: String) : Exception(message)

/**
 * Trims first, so a missing key, empty text and whitespace-only text fail alike: "  " trims to "",
 * takeIf rejects it, and it throws "Package name must not be empty". The trimmed text is what gets
 * stored.
 */
private fun req(f: Map<String, String>, key: String, label: String): String =
    f[key]?.trim()?.takeIf { it.isNotEmpty() } ?: throw InvalidInput("$label must not be empty")

/**
 * Same trimming as req, but it returns null instead of throwing, so blank optional entries such as
 * extraKey or ssid are stored as null rather than as blank text.
 */
private fun opt(f: Map<String, String>, key: String): String? = f[key]?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Accepts a comma as the decimal separator: "12,5" becomes "12.5" and then 12.5f; an empty entry
 * fails in req with the "must not be empty" message before the number check runs.
 */
private fun float(f: Map<String, String>, key: String, label: String): Float =
    req(f, key, label).replace(',', '.').toFloatOrNull() ?: throw InvalidInput("$label must be a number")

/**
 * There is no comma replacement here, so "50.0" or "1,5" fails toIntOrNull and throws the
 * whole-number message.
 */
private fun int(f: Map<String, String>, key: String, label: String): Int =
    req(f, key, label).toIntOrNull() ?: throw InvalidInput("$label must be a whole number")

/**
 * A blank entry returns null, so an unset time is allowed; otherwise the text is checked and
 * returned as typed, without zero-padding.
 */
private fun time(f: Map<String, String>, key: String, label: String): String? {
    val v = opt(f, key) ?: return null
    // Needs one or two hour digits and exactly two minute digits: "7:30" and "07:30" match, while
    // "7:5" and "7.30" throw.
    val m = Regex("""^(\d{1,2}):(\d{2})$""").matchEntire(v) ?: throw InvalidInput("$label must look like 7:30")
    val (h, min) = m.destructured
    // The range test comes after the pattern: "24:00" passes the regex but fails here because
    // hours exceed 23, and "9:60" fails on the minutes.
    if (h.toInt() > 23 || min.toInt() > 59) throw InvalidInput("$label is not a valid time")
    return v
}

/** Builds the trigger from the form; a wrong or missing entry throws [InvalidInput]. */
private fun buildTrigger(
    kind: TriggerKind,
    id: String,
    f: Map<String, String>,
    actions: List<Action>,
    groupMembers: List<Trigger>,
): Trigger {
    // Read once for every kind that uses it; only the exact string "true" counts, so a missing key
    // gives false. SwitchRow writes "true" or "false", and defaultFields seeds "true".
    val state = f["state"] == "true"
    return when (kind) {
        TriggerKind.APP_START -> Trigger.AppStartTrigger(id, req(f, "packageName", "Package name"), actions)
        TriggerKind.BATTERY -> {
            val level = int(f, "level", "Battery level")
            // int runs first, so "abc" reports the whole-number message before this range check;
            // 101 passes int and is rejected here.
            if (level !in 0..100) throw InvalidInput("Battery level must be between 0 and 100")
            // Any value other than YES or NO, including "ANY" or a missing key, gives null for
            // requireCharging.
            val charging = when (f["charging"]) { "YES" -> true; "NO" -> false; else -> null }
            Trigger.BatteryTrigger(id, req(f, "operator", "Operator"), level, charging, actions)
        }
        TriggerKind.CANBUS_BOOLEAN -> Trigger.CanbusBooleanTrigger(id, req(f, "property", "Property"), state, actions)
        TriggerKind.CANBUS_EVENT -> Trigger.CanbusEventTrigger(
            id, req(f, "action", "Broadcast action"), opt(f, "extraKey"), opt(f, "extraValue"), actions,
        )
        // buttonState skips req, so "ANY" or any non-integer becomes null; longPress is true only
        // for the exact string "true".
        TriggerKind.CANBUS_KEY -> Trigger.CanbusKeyTrigger(
            id, int(f, "keyCode", "Key code"), f["buttonState"]?.toIntOrNull(), f["longPress"] == "true", actions,
        )
        TriggerKind.CANBUS_VALUE -> Trigger.CanbusValueTrigger(
            id, req(f, "property", "Property"), req(f, "operator", "Operator"), float(f, "value", "Value"), actions,
        )
        TriggerKind.CONNECTION_STATE -> Trigger.ConnectionStateTrigger(id, req(f, "connectionType", "Connection"), state, actions)
        TriggerKind.HEADPHONE -> Trigger.HeadphoneTrigger(id, state, actions)
        TriggerKind.MEDIA_PLAYING -> Trigger.MediaPlayingTrigger(id, state, actions)
        // The comparison value stays trimmed text and is not parsed as a number, unlike the CAN
        // bus and OBD value kinds.
        TriggerKind.MEDIA_STATE_VALUE -> Trigger.MediaStateValueTrigger(
            id, req(f, "field", "Field"), req(f, "operator", "Operator"), req(f, "value", "Value"), actions,
        )
        TriggerKind.MQTT_CONNECTION -> Trigger.MqttConnectionTrigger(id, state, actions)
        TriggerKind.OBD_VALUE -> Trigger.OBDValueTrigger(
            id, req(f, "pid", "PID"), req(f, "operator", "Operator"), float(f, "value", "Value"), actions,
        )
        // The status string is stored as it is; the editor offers ConnectionStatus names, and
        // defaultFields seeds RUNNING.
        TriggerKind.OBD_CONNECTION -> Trigger.ObdConnectionTrigger(id, req(f, "status", "Status"), actions)
        TriggerKind.ORIENTATION -> Trigger.OrientationTrigger(id, req(f, "orientation", "Orientation"), actions)
        TriggerKind.SCREEN_STATE -> Trigger.ScreenStateTrigger(id, state, actions)
        TriggerKind.SUN -> Trigger.SunTrigger(id, req(f, "phase", "Phase"), actions)
        // No form fields are read; only id and actions go into the trigger.
        TriggerKind.SYSTEM_START -> Trigger.SystemStartTrigger(id, actions)
        TriggerKind.TIME -> {
            val start = time(f, "startTime", "Start time")
            val end = time(f, "endTime", "End time")
            // Both-or-neither rule: start "7:30" with a blank end gives non-null and null, so
            // false != true and it throws. Both blank gives null and null, which passes.
            if ((start == null) != (end == null)) throw InvalidInput("Give both start and end time, or neither")
            // Parses the list DaysRow writes and drops non-numeric pieces: "6,2,,2" gives [6,2,2],
            // distinct gives [6,2], sorted gives [2,6]. A missing or empty entry gives no days,
            // which the editor labels as every day.
            val days = f["days"].orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }.distinct().sorted()
            Trigger.TimeTrigger(id, start, end, days, actions)
        }
        TriggerKind.TRIGGER_GROUP -> {
            // groupMembers holds whole Trigger objects filtered by the caller, not ids, so the
            // group stores the selected triggers as they stand in the candidate list at save time.
            if (groupMembers.isEmpty()) throw InvalidInput("Select at least one trigger for the group")
            Trigger.TriggerGroup(id, groupMembers, req(f, "logic", "Logic"), actions)
        }
        TriggerKind.WEATHER -> {
            // The "NONE" entry becomes a null operator, and tempValue is then not read, so
            // leftover temperature text is ignored while the test is off.
            val op = f["tempOperator"]?.takeIf { it != "NONE" }
            val temp = if (op != null) float(f, "tempValue", "Temperature") else null
            val condition = opt(f, "condition")
            // At least one test is required: a blank condition with "NONE" selected throws, while
            // a condition alone or a temperature test alone passes.
            if (condition == null && op == null) throw InvalidInput("Give a condition or a temperature test")
            Trigger.WeatherTrigger(id, condition, op, temp, actions)
        }
        // A blank SSID becomes null through opt.
        TriggerKind.WIFI -> Trigger.WifiTrigger(id, opt(f, "ssid"), state, actions)
    }
}

/** One line describing the condition, for the list. */
private fun describe(t: Trigger): String {
    // The form map is used here only to turn the state flag into "on" or "off".
    val f = fieldsOf(t)
    // Used by the ConnectionState and Wifi branches and by the else branch, which covers the
    // headphone, media-playing, MQTT and screen-state triggers.
    val on = if (f["state"] == "true") "on" else "off"
    // The action count is appended after the when, so it follows every branch. For a TimeTrigger
    // 7:30 to 9:00 on days [2,6] with two actions, the result is "7:30–9:00  Mon Fri  ·  2
    // action(s)"; with no times and no days it reads "always".
    return when (t) {
        is Trigger.AppStartTrigger -> t.packageName
        is Trigger.BatteryTrigger -> "level ${t.operator} ${t.level}%"
        is Trigger.CanbusBooleanTrigger -> "${t.property} = ${t.desiredState}"
        is Trigger.CanbusEventTrigger -> t.action + (t.extraKey?.let { " ($it=${t.extraValue})" } ?: "")
        is Trigger.CanbusKeyTrigger -> "key ${t.keyCode}" + if (t.longPress) " (long press)" else ""
        is Trigger.CanbusValueTrigger -> "${t.property} ${t.operator} ${num(t.value)}"
        is Trigger.ConnectionStateTrigger -> "${t.connectionType} $on"
        is Trigger.MediaStateValueTrigger -> "${t.field} ${t.operator} ${t.value}"
        is Trigger.OBDValueTrigger -> "${t.pid} ${t.operator} ${num(t.value)}"
        is Trigger.ObdConnectionTrigger -> t.desiredStatus
        is Trigger.OrientationTrigger -> t.desiredOrientation
        is Trigger.SunTrigger -> t.phase
        is Trigger.TimeTrigger -> listOfNotNull(
            t.startTime?.let { "$it–${t.endTime}" },
            t.daysOfWeek.takeIf { it.isNotEmpty() }?.joinToString(" ") { d -> dayNames.first { it.first == d }.second },
        ).joinToString("  ").ifEmpty { "always" }
        is Trigger.TriggerGroup -> "${t.logicOperator} of ${t.triggers.size} trigger(s)"
        is Trigger.WeatherTrigger -> listOfNotNull(
            t.condition, t.temperatureOperator?.let { "temp $it ${t.temperatureValue}" },
        ).joinToString(", ")
        is Trigger.WifiTrigger -> "Wi-Fi $on" + (t.ssid?.let { " ($it)" } ?: "")
        is Trigger.SystemStartTrigger -> "on start"
        else -> on
    } + "  ·  ${t.actions.size} action(s)"
}

/**
 * original is null for a new trigger. TriggerEditor uses this value as its remember key, so
 * opening a different Editing resets all form state; as a data class, it compares by kind and
 * original.
 */
private data class Editing(val kind: TriggerKind, val original: Trigger?)

/** Lists the triggers; add (pick a kind), edit, delete. Pro kinds and the free quota lead to "upgrade". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TriggersScreen(navController: NavController, factory: AppViewModelFactory) {
    /**
     * triggers and isPro are collected with collectAsState and no initial value, which needs
     * StateFlows; recomposition follows their changes.
     */
    val vm = viewModel<TriggersViewModel>(factory = factory)
    val triggers by vm.triggers.collectAsState()
    val isPro by vm.isPro.collectAsState()
    /**
     * The picker, the open editor and the pending delete are separate pieces of remember state,
     * which does not survive activity recreation such as a configuration change.
     */
    var picking by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Editing?>(null) }
    var toDelete by remember { mutableStateOf<Trigger?>(null) }

    /**
     * While an editor is open it replaces the whole screen: TriggerEditor is composed and the
     * function returns early, so the list and both dialogs are skipped. Closing sets editing to
     * null, and the next composition shows the list again.
     */
    editing?.let { e ->
        TriggerEditor(
            editing = e,
            vm = vm,
            allTriggers = triggers,
            onClose = { editing = null },
            onUpgrade = { navController.navigate(Routes.Upgrade) },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Triggers") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { picking = true }) { Icon(Icons.Default.Add, contentDescription = "Add Trigger") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The limit in this text is not checked on this screen; quota problems surface only as
            // a QuotaExceededException from saveTrigger in the editor.
            if (!isPro) {
                Text(
                    "Free: up to 5 triggers; kinds marked Pro need DriveHub Pro.",
                    Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The empty message appears above an empty LazyColumn rather than in its place.
            if (triggers.isEmpty()) Text("No triggers yet.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by trigger id, and LazyColumn requires these keys to be unique
                // within the list.
                items(triggers, key = { it.id }) { t ->
                    val kind = kindOf(t)
                    // The kind comes from the stored trigger's type, so tapping a row opens the
                    // matching form filled through fieldsOf.
                    ListItem(
                        modifier = Modifier.clickable { editing = Editing(kind, t) },
                        headlineContent = { Text(kind.label + if (kind.pro) "  (Pro)" else "") },
                        supportingContent = { Text(describe(t)) },
                        trailingContent = {
                            IconButton(onClick = { toDelete = t }) {
                                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    )
                    HorizontalDivider()
                }
            }
        }
    }

    /**
     * The picker lists every kind, Pro ones included; choosing one closes the picker and opens an
     * editor with no original.
     */
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text("Trigger kind") },
            text = {
                LazyColumn(Modifier.heightIn(max = 480.dp)) {
                    items(TriggerKind.entries.toList()) { kind ->
                        ListItem(
                            modifier = Modifier.clickable { picking = false; editing = Editing(kind, null) },
                            headlineContent = { Text(kind.label) },
                            trailingContent = { if (kind.pro) Text("Pro", color = MaterialTheme.colorScheme.primary) }
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } }
        )
    }
    /**
     * Confirm calls deleteTrigger and closes the dialog straight away; no result is awaited or
     * shown.
     */
    toDelete?.let { t ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete Trigger") },
            text = { Text("Delete \"${kindOf(t).label}: ${describe(t)}\"?") },
            confirmButton = { TextButton(onClick = { vm.deleteTrigger(t); toDelete = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Full-screen form for one trigger. It keeps id, field map, actions, group selection, error and
 * saving flag in state keyed by the Editing value, and on Save it builds the trigger and hands it
 * to the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TriggerEditor(
    editing: Editing,
    vm: TriggersViewModel,
    allTriggers: List<Trigger>,
    onClose: () -> Unit,
    onUpgrade: () -> Unit,
) {
    val kind = editing.kind
    // Editing keeps the original id, so saveTrigger gets the same id back. A new trigger gets one
    // random UUID per Editing value, so recomposition does not mint a new id.
    val id = remember(editing) { editing.original?.id ?: UUID.randomUUID().toString() }
    // Order matters: defaults go in first, and fieldsOf then overwrites the keys the stored
    // trigger has. A BatteryTrigger with requireCharging true starts with charging "ANY", which
    // becomes "YES". Keys meant for other kinds stay in the map and are ignored by buildTrigger.
    val fields = remember(editing) {
        mutableStateMapOf<String, String>().apply {
            putAll(defaultFields(kind))
            editing.original?.let { putAll(fieldsOf(it)) }
        }
    }
    var actions by remember(editing) { mutableStateOf(editing.original?.actions ?: emptyList()) }
    // Group members are kept as the triggers themselves; candidates are the other stored triggers
    // plus the members the group already holds.
    val existingMembers = (editing.original as? Trigger.TriggerGroup)?.triggers.orEmpty()
    // Existing members come first, so they stay selectable even when no longer in allTriggers;
    // distinctBy keeps the first item per id, which is the embedded member. The trigger being
    // edited is excluded by id.
    val candidates = (existingMembers + allTriggers.filter { it.id != id }).distinctBy { it.id }
    // Only ids are tracked here; they are resolved to Trigger objects from candidates at save
    // time.
    val selectedMembers = remember(editing) { mutableStateListOf<String>().apply { addAll(existingMembers.map { it.id }) } }
    var error by remember(editing) { mutableStateOf<String?>(null) }
    // Set while a save is pending and cleared in the callback; the Save button is disabled
    // meanwhile, so it cannot send a second save.
    var saving by remember(editing) { mutableStateOf(false) }
    // Passed to ActionListEditor only.
    val mediaSources by vm.mediaManager.sourcesFlow.collectAsState()

    // System back closes the editor through the same onClose as the toolbar arrow, without saving.
    BackHandler(onBack = onClose)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text((if (editing.original == null) "New: " else "Edit: ") + kind.label) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Cancel") }
                },
                actions = {
                    IconButton(enabled = !saving, onClick = {
                        val trigger = try {
                            // Filtering candidates keeps candidate order, not the order in which
                            // boxes were ticked.
                            buildTrigger(kind, id, fields, actions, candidates.filter { it.id in selectedMembers })
                        } catch (e: InvalidInput) {
                            // A validation failure only sets the message; nothing is sent to the
                            // view model.
                            error = e.message
                            null
                        }
                        if (trigger != null) {
                            saving = true
                            // The callback receives a Result; both branches clear saving first.
                            vm.saveTrigger(trigger) { result ->
                                saving = false
                                result.onSuccess { onClose() }
                                result.onFailure {
                                    // Pro and quota failures navigate to the upgrade route without
                                    // setting error; any other failure shows its message in the
                                    // form.
                                    if (it is ProRequiredException || it is QuotaExceededException) onUpgrade()
                                    else error = "Save failed: ${it.message}"
                                }
                            }
                        }
                    }) { Icon(Icons.Default.Save, contentDescription = "Save Trigger") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (kind.pro) Text("This trigger kind needs DriveHub Pro.", style = MaterialTheme.typography.bodySmall)
            // Each branch draws rows only for keys that buildTrigger reads for that kind, so these
            // key strings must match buildTrigger and fieldsOf exactly.
            when (kind) {
                TriggerKind.APP_START -> TextRow(fields, "packageName", "Package name (e.g. com.spotify.music)")
                TriggerKind.BATTERY -> {
                    ChoiceRow(fields, "operator", "Operator", numericOperators)
                    TextRow(fields, "level", "Battery level (%)", number = true)
                    ChoiceRow(fields, "charging", "Charging", chargingOptions)
                }
                TriggerKind.CANBUS_BOOLEAN -> {
                    ChoiceRow(fields, "property", "Property", canbusBooleanProperties)
                    SwitchRow(fields, "state", "Is on")
                }
                TriggerKind.CANBUS_EVENT -> {
                    TextRow(fields, "action", "Broadcast action")
                    TextRow(fields, "extraKey", "Extra key (optional)")
                    TextRow(fields, "extraValue", "Extra value (optional)")
                }
                TriggerKind.CANBUS_KEY -> {
                    TextRow(fields, "keyCode", "Key code", number = true)
                    ChoiceRow(fields, "buttonState", "Button state", buttonStates)
                    SwitchRow(fields, "longPress", "Long press only")
                }
                TriggerKind.CANBUS_VALUE -> {
                    ChoiceRow(fields, "property", "Property", canbusValueProperties)
                    ChoiceRow(fields, "operator", "Operator", numericOperators)
                    TextRow(fields, "value", "Value", number = true)
                }
                TriggerKind.CONNECTION_STATE -> {
                    ChoiceRow(fields, "connectionType", "Connection", connectionTypes)
                    SwitchRow(fields, "state", "Connected")
                }
                TriggerKind.HEADPHONE -> SwitchRow(fields, "state", "Headphones connected")
                TriggerKind.MEDIA_PLAYING -> SwitchRow(fields, "state", "Playing")
                TriggerKind.MEDIA_STATE_VALUE -> {
                    ChoiceRow(fields, "field", "Field", mediaFields)
                    ChoiceRow(fields, "operator", "Operator", textOperators)
                    TextRow(fields, "value", "Value")
                }
                TriggerKind.MQTT_CONNECTION -> SwitchRow(fields, "state", "Connected")
                TriggerKind.OBD_VALUE -> {
                    // The stored value is the parameter's pid, and the text shows its display name
                    // and unit.
                    ChoiceRow(fields, "pid", "OBD value", OBDParameter.entries.map { it.pid to "${it.displayName} (${it.unit})" })
                    ChoiceRow(fields, "operator", "Operator", numericOperators)
                    TextRow(fields, "value", "Value", number = true)
                }
                // Enum names serve as both stored value and shown text, matching the default
                // seeded from ConnectionStatus.RUNNING.name.
                TriggerKind.OBD_CONNECTION -> ChoiceRow(fields, "status", "Status", ConnectionStatus.entries.map { it.name to it.name })
                TriggerKind.ORIENTATION -> ChoiceRow(fields, "orientation", "Orientation", orientations)
                TriggerKind.SCREEN_STATE -> SwitchRow(fields, "state", "Screen on")
                TriggerKind.SUN -> ChoiceRow(fields, "phase", "Phase", sunPhases)
                TriggerKind.SYSTEM_START -> Text("Fires once the system has started.")
                TriggerKind.TIME -> {
                    TextRow(fields, "startTime", "Start time (H:mm, optional)")
                    TextRow(fields, "endTime", "End time (H:mm, optional)")
                    Text("Days (none = every day)")
                    DaysRow(fields)
                }
                TriggerKind.TRIGGER_GROUP -> {
                    ChoiceRow(fields, "logic", "Logic", logicOperators)
                    Text("Triggers in the group")
                    if (candidates.isEmpty()) Text("No other triggers to group yet.", style = MaterialTheme.typography.bodySmall)
                    // Ticking adds the candidate's id and unticking removes it; only these ids
                    // reach buildTrigger.
                    candidates.forEach { t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = t.id in selectedMembers,
                                onCheckedChange = { on -> if (on) selectedMembers.add(t.id) else selectedMembers.remove(t.id) }
                            )
                            Text("${kindOf(t).label}: ${describe(t)}")
                        }
                    }
                }
                TriggerKind.WEATHER -> {
                    TextRow(fields, "condition", "Condition contains (optional, e.g. rain)")
                    ChoiceRow(fields, "tempOperator", "Temperature test", listOf("NONE" to "None") + numericOperators)
                    // The temperature field is hidden while the test is "NONE", but its text stays
                    // in the map, where buildTrigger ignores it.
                    if (fields["tempOperator"] != "NONE") TextRow(fields, "tempValue", "Temperature (°C)", number = true)
                }
                TriggerKind.WIFI -> {
                    SwitchRow(fields, "state", "Connected")
                    TextRow(fields, "ssid", "SSID (optional)")
                }
            }
            HorizontalDivider()
            Text("Actions", style = MaterialTheme.typography.titleMedium)
            // ActionListEditor hands back a whole new list, which replaces actions and is passed
            // to buildTrigger on save.
            ActionListEditor(actions = actions, mediaSources = mediaSources, onUpdate = { actions = it })
        }
    }
}

/**
 * Binds a text field to one map key and shows a missing key as empty; number only changes the
 * keyboard, and parsing happens later in buildTrigger.
 */
@Composable
private fun TextRow(f: SnapshotStateMap<String, String>, key: String, label: String, number: Boolean = false) {
    OutlinedTextField(
        value = f[key] ?: "",
        onValueChange = { f[key] = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Stores the switch as the strings "true" and "false", the form that buildTrigger's == "true"
 * checks expect.
 */
@Composable
private fun SwitchRow(f: SnapshotStateMap<String, String>, key: String, label: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Switch(checked = f[key] == "true", onCheckedChange = { f[key] = it.toString() })
    }
}

/**
 * Dropdown bound to one map key; open is local to each row, so several ChoiceRows on one form do
 * not share it.
 */
@Composable
private fun ChoiceRow(f: SnapshotStateMap<String, String>, key: String, label: String, options: List<Pair<String, String>>) {
    var open by remember { mutableStateOf(false) }
    val current = f[key]
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                // Shows the text of the matching option; a stored value missing from options is
                // shown raw, and a missing key shows "Select…".
                Text(options.firstOrNull { it.first == current }?.second ?: current ?: "Select…", Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (value, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { f[key] = value; open = false })
                }
            }
        }
    }
}

@Composable
private fun DaysRow(f: SnapshotStateMap<String, String>) {
    // Re-parsed from the map on each composition, so the map stays the only source of the
    // selection.
    val selected = f["days"].orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        dayNames.forEach { (day, name) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Checkbox(
                    checked = day in selected,
                    onCheckedChange = { on ->
                        f["days"] = (if (on) selected + day else selected - day).sorted().joinToString(",")
                    }
                )
                Text(name, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
