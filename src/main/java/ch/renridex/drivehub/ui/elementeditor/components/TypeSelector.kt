/*
 * Builds the type picker of the element editor. The first row shows every ElementType entry drawn
 * as a scaled live preview. The second row shows the group templates observed from the
 * application's repository. Every card goes through PreviewCard, which frames a preview, a
 * one-line label and a click layer on top. A type pick is passed to onTypeSelected. A template
 * pick goes through applyTemplate directly to the view model's active content, not through
 * onTypeSelected. The per-index content objects are remembered, so the lazy rows reuse them until
 * one of their inputs changes.
 */
package ch.renridex.drivehub.ui.elementeditor.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.renridex.drivehub.DriveHubApplication
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.GroupTemplate
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.PageSwitchBehavior
import ch.renridex.drivehub.domain.displayName
import ch.renridex.drivehub.media.MediaState
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.ui.launcher.ElementContent
import ch.renridex.drivehub.ui.viewmodel.ElementEditorViewModel
import ch.renridex.drivehub.widget.WidgetHostHolder
import java.util.UUID

/**
 * Type picker of the element editor: a row with a live preview of every element type, and, when
 * group templates exist, a row of templates. Picking a template turns the edited content into a
 * group holding a copy of the template's children.
 */
@Composable
fun TypeSelector(
    type: ElementType,
    onTypeSelected: (ElementType) -> Unit,
    widgetHostHolder: WidgetHostHolder,
    vm: ElementEditorViewModel,
) {
    val context = LocalContext.current
    // remember without keys fetches the flow once. A new flow instance on every recomposition
    // would make collectAsState restart its collection each time.
    val templatesFlow = remember {
        (context.applicationContext as DriveHubApplication).container.groupTemplateRepository.observeTemplates()
    }
    // The list starts empty, so the template row stays hidden until the repository first emits.
    val templates by templatesFlow.collectAsState(initial = emptyList())
    val types = remember { ElementType.entries.toList() }
    // The content is rebuilt when any key changes. A new selected type therefore produces content
    // that highlights the new card.
    val typeContent = remember(types, type, onTypeSelected, widgetHostHolder, vm) {
        TypeItemContent(types, type, onTypeSelected, widgetHostHolder, vm)
    }
    val templateContent = remember(templates, vm) {
        TemplateItemContent(templates) { template -> applyTemplate(vm, template) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Type", style = MaterialTheme.typography.titleMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from the type names, so each item keeps its identity across
            // recompositions.
            items(
                count = types.size,
                key = TypeItemKey({ it.name }, types),
                contentType = TypeContentType({ "type" }, types),
            ) { index -> typeContent.invoke(this, index) }
        }
        // With no templates, both the heading and the row are left out.
        if (templates.isNotEmpty()) {
            Text("Group Templates", style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = templates.size,
                    key = TemplateItemKey({ it.id }, templates),
                    contentType = TemplateContentType({ "template" }, templates),
                ) { index -> templateContent.invoke(this, index) }
            }
        }
    }
}

// The children get fresh ids and the edited layout's id, so inserting a template twice never
// yields two elements with one id.
private fun applyTemplate(vm: ElementEditorViewModel, template: GroupTemplate) {
    // Without loaded editor state there is no layout id, so the pick is ignored.
    val layoutId = vm.state.value?.layoutId ?: return
    // Copies get fresh ids, and the template's own children stay unchanged.
    val children = template.children.map { it.copy(id = UUID.randomUUID().toString(), layoutId = layoutId) }
    // The lambda ignores the current type and content. Any existing config of the element is
    // replaced by the group.
    vm.updateActiveContent { _, _ ->
        ElementType.GROUP to ElementConfig.Group(children = children, clipContent = template.clipContent)
    }
}

/**
 * One type in the picker: the element drawn with that type's default settings, scaled down, and
 * its name. The preview is not interactive; a tap anywhere on the card selects the type.
 */
@Composable
fun TypePreviewItem(
    type: ElementType,
    selected: Boolean,
    onClick: () -> Unit,
    widgetHostHolder: WidgetHostHolder,
    vm: ElementEditorViewModel,
) {
    // The sample element is built once per type, so vm.defaultConfig runs only when the type
    // changes.
    val sample = remember(type) {
        // The 256 by 128 size matches the requiredSize box below, so the element is measured at
        // the size it is drawn.
        LauncherElement(
            id = "preview-${type.name}",
            layoutId = 0L,
            type = type,
            x = 0f,
            y = 0f,
            width = 256f,
            height = 128f,
            zIndex = 0,
            visible = true,
            config = vm.defaultConfig(type),
            pages = emptyList(),
            activePageIndex = 0,
            pageSwitchBehavior = PageSwitchBehavior.MANUAL_BUTTONS,
        )
    }
    PreviewCard(selected = selected, onClick = onClick, label = type.displayName()) {
        // Drawn at 256x128 and scaled to half, so the element lays out as it would on a layout.
        Box(Modifier.requiredSize(256.dp, 128.dp).graphicsLayer { scaleX = 0.5f; scaleY = 0.5f }) {
            // Every callback is empty and the media fields hold placeholder text, so controls
            // inside the preview do nothing.
            ElementContent(
                element = sample,
                isEditMode = true,
                widgetHolder = widgetHostHolder,
                mediaState = MediaState(title = "Preview Title", artist = "Preview Artist", sourceName = "Radio Source"),
                systemStatus = SystemStatus(),
                lastNotification = null,
                obdRepository = vm.obdRepository,
                canbusManager = vm.canbusManager,
                telemetryRepository = vm.telemetryRepository,
                radioStations = vm.radioStations.collectAsState().value,
                tvStations = vm.tvStations.collectAsState().value,
                videos = vm.videos.collectAsState().value,
                onPlayPause = {},
                onNext = {},
                onPrev = {},
                onPlayStation = {},
                onDrivingModeChange = {},
                onBrightnessChanged = {},
                onConfigChange = {},
                onOpenSettings = {},
                onOpenAppDrawer = {},
                onAction = {},
                previewState = true,
            )
        }
    }
}

/** One group template in the picker: its name and how many elements it holds. */
@Composable
fun TemplatePreviewItem(template: GroupTemplate, onClick: () -> Unit) {
    // selected is always false, so template cards are never highlighted.
    PreviewCard(selected = false, onClick = onClick, label = template.name) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Layers, contentDescription = null, modifier = Modifier.size(32.dp))
            // This counts only the template's direct children.
            Text("${template.children.size} elements", style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun PreviewCard(selected: Boolean, onClick: () -> Unit, label: String, preview: @Composable () -> Unit) {
    // The fixed 140 dp width keeps the cards in each row the same size. A selected card gets a 2
    // dp primary border and the primary container colour.
    Card(
        modifier = Modifier.width(140.dp),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        ),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // The click layer comes after the column in this Box, so it is drawn above it.
        Box {
            Column(Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The frame is 128 by 64, half of the 256 by 128 preview. requiredSize lets the
                // preview exceed this frame. graphicsLayer scales around the centre, and the
                // centred alignment makes the half-size result fill the frame exactly.
                // clipToBounds cuts anything drawn outside it.
                Box(Modifier.size(128.dp, 64.dp).clipToBounds(), contentAlignment = Alignment.Center) { preview() }
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                )
            }
            // Drawn above the preview, so the tap reaches the card even over views that take
            // touches themselves.
            Box(Modifier.matchParentSize().clickable(onClick = onClick))
        }
    }
}
