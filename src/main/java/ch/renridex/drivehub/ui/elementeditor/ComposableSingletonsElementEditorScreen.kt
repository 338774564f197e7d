/*
 * Holds composable lambdas for a back icon, bold primary-colored SAVE text, an optional-name
 * label, edit and delete icons and add-page button content. As properties of an object, each
 * lambda is created once, so callers can pass the same instance on every recomposition.
 */
package ch.renridex.drivehub.ui.elementeditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsElementEditorScreen {
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
    /**
     * The RowScope receiver lets this fill a row-based content slot such as a button's, though the
     * scope itself is never used.
     */
    internal val saveText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "SAVE",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
    internal val elementNameLabel: @Composable (() -> Unit) = {
        Text("Element Name (optional)")
    }
    internal val editIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Edit, contentDescription = "Edit Page")
    }
    /**
     * The theme's error color sets deletion apart from the edit icon.
     */
    internal val deleteIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete Page",
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * The icon has no description because the text beside it already names the action, and the 8
     * dp spacer separates them.
     */
    internal val addPageContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add Page")
    }
}
