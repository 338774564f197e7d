package ch.renridex.drivehub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents used by the permission prompt in MainActivity
object ComposableSingletons {
  /**
   * Held in an object so each button's content lambda is created once and reused.
   */
  val openSystemSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Open System Settings")
  }

  val requestPermissionsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Request Missing Permissions")
  }
}
