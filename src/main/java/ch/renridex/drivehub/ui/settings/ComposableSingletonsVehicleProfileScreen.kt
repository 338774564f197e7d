/*
 * Holds fixed composable lambdas for a vehicle profile screen: a title, a list spacer, and icons
 * for back, sync, add, upload, publish, edit and delete. Each is a val on a singleton object, so
 * callers pass the same lambda instance every time instead of building a new one on each
 * recomposition. None takes parameters or reads state. Only the delete icon depends on the
 * surrounding theme.
 */
package ch.renridex.drivehub.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Publish
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletons class for VehicleProfileScreen.kt
 */
object ComposableSingletonsVehicleProfileScreen {

  internal val titleText: @Composable () -> Unit = {
    Text("Vehicle Profiles")
  }

  /**
   * Uses the auto-mirrored arrow, so it flips direction under right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back"
    )
  }

  /**
   * The content description is what screen readers announce for this icon.
   */
  internal val syncFromServerIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Sync from Server"
    )
  }

  internal val addProfileIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Add,
      contentDescription = "Add Profile"
    )
  }

  /**
   * The LazyItemScope receiver lets it serve as the content of a lazy list item, adding 32 dp of
   * empty height there.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(32.dp))
  }

  internal val uploadIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Upload,
      contentDescription = "Upload to Server"
    )
  }

  internal val publishIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Publish,
      contentDescription = "Publish"
    )
  }

  internal val editIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Edit"
    )
  }

  /**
   * The tint is read from MaterialTheme during composition, so it follows the error colour of
   * whatever theme wraps the caller.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "Delete",
      tint = MaterialTheme.colorScheme.error
    )
  }
}
