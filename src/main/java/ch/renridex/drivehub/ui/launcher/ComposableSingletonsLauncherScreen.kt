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

@Suppress("TooManyFunctions", "FunctionNaming")
internal object ComposableSingletonsLauncherScreen {
    // region Lambda-1

    @JvmField
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    // endregion

    // region Lambda-2

    @JvmField
    val lambda2: @Composable () -> Unit = {
    }

    // endregion

    // region Lambda-3

    @JvmField
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit layout",
            color = Color.White,
        )
    }

    // endregion

    // region Lambda-4

    @JvmField
    val lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Exit",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-5

    @JvmField
    val lambda5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Layers,
            contentDescription = "Layouts",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-6

    @JvmField
    val lambda6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-7

    @JvmField
    val lambda7: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save Draft",
            color = Color.Yellow,
            fontSize = 14.sp,
        )
    }

    // endregion

    // region Lambda-8

    @JvmField
    val lambda8: @Composable RowScope.() -> Unit = {
        Text(
            text = "Publish",
            color = Color.Green,
            fontSize = 14.sp,
        )
    }

    // endregion

    // region Lambda-9

    @JvmField
    val lambda9: @Composable () -> Unit = {
        Text(
            text = "Create New Group",
        )
    }

    // endregion

    // region Lambda-10

    @JvmField
    val lambda10: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label comes first and the arrow trails it, marking this entry as one that opens
            // a further list of groups rather than acting at once.
            Text("Add to other Group")
            // Keeps an 8.dp gap so the arrow does not touch the label text.
            Spacer(Modifier.width(8.dp))
            // The contentDescription is null because the label already states the action, so
            // screen readers skip the arrow. The auto-mirrored vector flips in right-to-left
            // layouts, so the arrow always points toward the trailing edge.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp))
        }
    }

    // endregion

    // region Lambda-11

    @JvmField
    val lambda11: @Composable () -> Unit = {
        Text(
            text = "Back",
        )
    }

    // endregion

    // region Lambda-12

    @JvmField
    val lambda12: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    // endregion

    // region Lambda-13

    @JvmField
    val lambda13: @Composable () -> Unit = {
        Text(
            text = "Add to active page",
        )
    }

    // endregion

    // region Lambda-14

    @JvmField
    val lambda14: @Composable () -> Unit = {
        Text(
            text = "Add as new page",
        )
    }

    // endregion

    // region Lambda-15

    @JvmField
    val lambda15: @Composable () -> Unit = {
        Text(
            text = "Back",
        )
    }

    // endregion

    // region Lambda-16

    @JvmField
    val lambda16: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    // endregion

    // region Lambda-17

    @JvmField
    val lambda17: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-18

    @JvmField
    val lambda18: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-19

    @JvmField
    val lambda19: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Duplicate",
            modifier = Modifier.size(22.dp),
            tint = Color.Green,
        )
    }

    // endregion

    // region Lambda-20

    @JvmField
    val lambda20: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(22.dp),
            tint = Color.Red,
        )
    }

    // endregion

    // region Lambda-21

    @JvmField
    val lambda21: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FlipToFront,
            contentDescription = "Front",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-22

    @JvmField
    val lambda22: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FlipToBack,
            contentDescription = "Back",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion

    // region Lambda-23

    @JvmField
    val lambda23: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
    }

    // endregion
}
