/*
 * Holds a fixed set of composable lambdas that supply the text labels and icons for the launcher
 * screen's buttons, menus and toolbars. Each lambda is built once, when the object is first used.
 * Every read of a field then returns that same instance, so a caller that passes one as a slot
 * argument passes an unchanged value on each recomposition. None of the lambdas reads or keeps any
 * state.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FlipToBack
import androidx.compose.material.icons.filled.FlipToFront
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The object holds many similar lambda members, and the analysis rules named here would otherwise
 * report them.
 */
@Suppress("TooManyFunctions", "FunctionNaming")
internal object ComposableSingletonsLauncherScreen {
    @JvmField
    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    /**
     * Emits no UI at all, so any slot given this lambda stays empty while still getting a non-null
     * value.
     */
    @JvmField
    val noDismissButton: @Composable () -> Unit = {
    }

    /**
     * The explicit white color replaces the content color that the enclosing button would
     * otherwise provide.
     */
    @JvmField
    val editLayoutButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit layout",
            color = Color.White,
        )
    }

    /**
     * The toolbar icons here and in the next two fields share a 22.dp size and a white tint, so
     * they render at a uniform size in the same row.
     */
    @JvmField
    val exitIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Exit",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    @JvmField
    val layoutsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Layers,
            contentDescription = "Layouts",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    @JvmField
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    /**
     * Yellow and green are fixed colors, so this label and the publish label keep their colors
     * whatever theme is active.
     */
    @JvmField
    val saveDraftButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save Draft",
            color = Color.Yellow,
            fontSize = 14.sp,
        )
    }

    @JvmField
    val publishButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Publish",
            color = Color.Green,
            fontSize = 14.sp,
        )
    }

    @JvmField
    val createNewGroupText: @Composable () -> Unit = {
        Text(
            text = "Create New Group",
        )
    }

    /**
     * Combines a label and a trailing arrow in one lambda, so a single text slot can show both.
     */
    @JvmField
    val addToOtherGroupText: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // CenterVertically centers the 16.dp arrow against the line height of the text.
            Text("Add to other Group")
            Spacer(Modifier.width(8.dp))
            // The AutoMirrored variant flips horizontally in right-to-left layouts. The null
            // description makes accessibility services skip the arrow, and only the text is
            // announced.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp))
        }
    }

    /**
     * This field and addModeBackText render the same "Back" label but are kept as separate
     * instances.
     */
    @JvmField
    val groupListBackText: @Composable () -> Unit = {
        Text(
            text = "Back",
        )
    }

    /**
     * The left arrow is decorative, with a null description, and is meant to sit next to the
     * matching "Back" text.
     */
    @JvmField
    val groupListBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    @JvmField
    val addToActivePageText: @Composable () -> Unit = {
        Text(
            text = "Add to active page",
        )
    }

    @JvmField
    val addAsNewPageText: @Composable () -> Unit = {
        Text(
            text = "Add as new page",
        )
    }

    @JvmField
    val addModeBackText: @Composable () -> Unit = {
        Text(
            text = "Back",
        )
    }

    @JvmField
    val addModeBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * The page arrows use 18.dp and no description, so a screen reader gets no label from the icon
     * itself.
     */
    @JvmField
    val previousPageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    @JvmField
    val nextPageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    /**
     * The green tint here and the red tint on the delete icon tell these two actions apart from
     * the white editing icons.
     */
    @JvmField
    val duplicateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Duplicate",
            modifier = Modifier.size(22.dp),
            tint = Color.Green,
        )
    }

    @JvmField
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(22.dp),
            tint = Color.Red,
        )
    }

    @JvmField
    val bringToFrontIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FlipToFront,
            contentDescription = "Front",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    /**
     * Screen readers announce this icon as "Back", the same word the back-navigation labels show.
     */
    @JvmField
    val sendToBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FlipToBack,
            contentDescription = "Back",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    /**
     * Uses the same 22.dp size and white tint as the other editing icons, so it lines up with them
     * in one toolbar.
     */
    @JvmField
    val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }
}
