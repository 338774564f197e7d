/*
 * Shows a live status panel for the car's doors, hood and trunk. A canvas draws a car outline with
 * six panel rectangles, and a text line below names the open panels or shows a secured message.
 * The state flow comes from the view model when one is given, otherwise from the application
 * container's CAN bus manager. Collecting the flow as Compose state means each new emission
 * redraws both the canvas and the text.
 */
package ch.renridex.drivehub.ui.launcher.element

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.ui.viewmodel.LauncherViewModel

@Composable
fun VehicleStatusElement(
    model: LauncherViewModel? = null,
    config: ElementConfig.VehicleStatus,
    simpleMode: Boolean = false
) {
    // Without a view model, fall back to the application's CAN bus manager
    val stateFlow = model?.canbusState ?: (
        LocalContext.current.applicationContext as ch.renridex.drivehub.DriveHubApplication
    ).container.canbusManager.state

    // When model is null, the cast above needs the application context to be a
    // DriveHubApplication, otherwise it throws ClassCastException. collectAsState subscribes only
    // while this element is composed, and it triggers recomposition on each new value.
    val state by stateFlow.collectAsState()
    
    // The configured values are passed straight to the Color constructor. Closed panels reuse
    // carColor at alpha 0.3, so only open panels appear at full strength in openColor.
    val carColor = Color(config.carColor)
    val openColor = Color(config.openColor)
    
    // The Box takes all height left over after the status text, through weight(1f). Its 0.6
    // width-to-height ratio keeps the silhouette tall however much room the element gets.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Visual Car Schema
        Box(
            modifier = Modifier
                .weight(1f)
                .aspectRatio(0.6f) // Vertical car silhouette
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Every coordinate below is a fraction of the canvas size, so the drawing scales
                // with the element. On a 200 by 400 canvas, the body outline spans x 40 to 160 and
                // y 60 to 340.
                val w = size.width
                val h = size.height
                
                // Draw Car Body (rounded rectangle outline)
                drawRoundRect(
                    color = carColor,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.2f, h * 0.15f),
                    size = androidx.compose.ui.geometry.Size(w * 0.6f, h * 0.7f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.1f, w * 0.1f),
                    style = Stroke(width = 2.dp.toPx())
                )
                
                // Draw Doors
                
                // Front Left
                val fl = if (state.doorFrontLeft) openColor else carColor.copy(alpha = 0.3f)
                // Door rectangles start at 0.15w and are 0.05w wide, so the left doors end exactly
                // on the body's left edge at 0.2w. Front doors cover 0.25h to 0.40h and back doors
                // 0.45h to 0.60h, which leaves a small gap between them.
                drawRect(
                    color = fl,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.15f, h * 0.25f),
                    size = androidx.compose.ui.geometry.Size(w * 0.05f, h * 0.15f)
                )
                
                // Front Right
                val fr = if (state.doorFrontRight) openColor else carColor.copy(alpha = 0.3f)
                // Right-side doors start at 0.8w, the body's right edge, which mirrors the left
                // side.
                drawRect(
                    color = fr,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.8f, h * 0.25f),
                    size = androidx.compose.ui.geometry.Size(w * 0.05f, h * 0.15f)
                )
                
                // Back Left
                val bl = if (state.doorBackLeft) openColor else carColor.copy(alpha = 0.3f)
                drawRect(
                    color = bl,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.15f, h * 0.45f),
                    size = androidx.compose.ui.geometry.Size(w * 0.05f, h * 0.15f)
                )
                
                // Back Right
                val br = if (state.doorBackRight) openColor else carColor.copy(alpha = 0.3f)
                drawRect(
                    color = br,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.8f, h * 0.45f),
                    size = androidx.compose.ui.geometry.Size(w * 0.05f, h * 0.15f)
                )
                
                // Hood / Trunk
                
                // Hood
                val hood = if (state.doorHood) openColor else carColor.copy(alpha = 0.3f)
                // The hood covers 0.10h to 0.15h, so it ends where the body outline begins at the
                // top. The trunk starts at 0.85h, the body's bottom edge.
                drawRect(
                    color = hood,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.1f),
                    size = androidx.compose.ui.geometry.Size(w * 0.4f, h * 0.05f)
                )
                
                // Trunk
                val trunk = if (state.doorTrunk) openColor else carColor.copy(alpha = 0.3f)
                drawRect(
                    color = trunk,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.3f, h * 0.85f),
                    size = androidx.compose.ui.geometry.Size(w * 0.4f, h * 0.05f)
                )
            }
        }
        
        // Labels follow a fixed order: front doors, back doors as RL and RR, then hood and trunk.
        // For example, an open front-left door and an open trunk give "FL, Trunk".
        val openDoors = listOfNotNull(
            if (state.doorFrontLeft) "FL" else null,
            if (state.doorFrontRight) "FR" else null,
            if (state.doorBackLeft) "RL" else null,
            if (state.doorBackRight) "RR" else null,
            if (state.doorHood) "Hood" else null,
            if (state.doorTrunk) "Trunk" else null
        )
        
        // Open panels are joined in bold openColor text. Both branches keep the same bottom
        // padding, so the canvas does not shift when the message changes.
        if (openDoors.isNotEmpty()) {
            Text(
                text = openDoors.joinToString(", "),
                color = openColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        } else {
            // With no flag set, the list is empty and this smaller, dimmed carColor message is
            // shown instead.
            Text(
                text = "Vehicle Secured",
                color = carColor.copy(alpha = 0.7f),
                fontSize = 10.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
    }
}
