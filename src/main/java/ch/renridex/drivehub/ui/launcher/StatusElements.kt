/*
 * Draws the launcher's status indicators: Wi-Fi, Bluetooth and cellular icons, and a weather
 * readout. Each connectivity element turns its part of the SystemStatus into an icon and an active
 * flag, then hands both to StatusIconBase, which applies the configured size and colour.
 * WeatherElement lays out an icon, temperature and optional city from WeatherData, or shows a gray
 * placeholder when there is no data.
 */
package ch.renridex.drivehub.ui.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.SignalCellular4Bar
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.SignalCellularOff
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.system.BluetoothStatus
import ch.renridex.drivehub.system.CellularStatus
import ch.renridex.drivehub.system.SystemStatus
import ch.renridex.drivehub.system.WeatherData
import ch.renridex.drivehub.system.WifiStatus
import kotlin.math.roundToInt

@Composable
fun WifiStatusElement(icon: ElementConfig.StatusIcon?, status: SystemStatus, isPreview: Boolean = false) {
    // Only CONNECTED gets the normal Wi-Fi icon. Every other state shows the crossed-out icon and
    // a gray tint unless a colour is configured.
    val iconVector = when (status.wifi) { WifiStatus.CONNECTED -> Icons.Default.Wifi; else -> Icons.Default.WifiOff }
    StatusIconBase(iconVector, icon, status.wifi == WifiStatus.CONNECTED)
}

@Composable
fun BluetoothStatusElement(icon: ElementConfig.StatusIcon?, status: SystemStatus, isPreview: Boolean = false) {
    // Any state other than CONNECTED, not only a disabled adapter, shows the disabled icon.
    val iconVector = when (status.bluetooth) { BluetoothStatus.CONNECTED -> Icons.Default.Bluetooth; else -> Icons.Default.BluetoothDisabled }
    StatusIconBase(iconVector, icon, status.bluetooth == BluetoothStatus.CONNECTED)
}

@Composable
fun CellularStatusElement(icon: ElementConfig.StatusIcon?, status: SystemStatus, isPreview: Boolean = false) {
    val iconVector = when (status.cellular) { 
        CellularStatus.SIGNAL_FULL -> Icons.Default.SignalCellular4Bar; 
        CellularStatus.DISABLED -> Icons.Default.SignalCellularOff; 
        else -> Icons.Default.SignalCellularAlt 
    }
    // Active means any state except DISABLED and DISCONNECTED. For example, SIGNAL_FULL is white
    // with four bars, DISCONNECTED is gray with the generic bars, and DISABLED is gray with the
    // off icon.
    StatusIconBase(iconVector, icon, status.cellular != CellularStatus.DISABLED && status.cellular != CellularStatus.DISCONNECTED)
}

@Composable
private fun StatusIconBase(iconVector: ImageVector, cfg: ElementConfig.StatusIcon?, isActive: Boolean) {
    // A null config, or a null size inside it, falls back to 24 dp.
    val size = (cfg?.size ?: 24).dp
    // A configured color overrides the active/inactive tint
    val tint = cfg?.color?.let { Color(it.toInt()) } ?: if(isActive) Color.White else Color.Gray
    // A null content description leaves the icon unlabelled for accessibility services.
    Icon(iconVector, null, Modifier.size(size), tint)
}

@Composable
fun WeatherElement(config: ElementConfig.Weather?, weather: WeatherData?, isPreview: Boolean = false) {
    // A null config renders with the defaults of ElementConfig.Weather().
    val safeConfig = config ?: ElementConfig.Weather()
    // The stored colour is converted to a packed ARGB Int. White is used when none is set.
    val textColor = safeConfig.textColor?.let { Color(it.toInt()) } ?: Color.White
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Without data, only the gray "No weather" text is drawn and the config's colour is
        // ignored.
        if (weather != null) {
            // The icon scales with the font size: fontSize 20 gives a 30 dp icon. Codes outside
            // the mapped sets show a question mark.
            Icon(getWeatherIcon(weather.iconCode), null, Modifier.size((safeConfig.fontSize * 1.5).dp), tint = textColor)
            Spacer(modifier = Modifier.width(8.dp))
            if (safeConfig.singleLine) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // roundToInt rounds ties upward, so 21.5 shows as 22° and -0.4 as 0°. A NaN
                    // temperature makes it throw.
                    Text("${weather.temperature.roundToInt()}°", color = textColor, fontSize = safeConfig.fontSize.sp, fontWeight = FontWeight.Bold)
                    // On one line, the city sits 6 dp after the temperature, at 90% of the font
                    // size and 70% opacity.
                    if (safeConfig.showCity) { Spacer(modifier = Modifier.width(6.dp)); Text(weather.city, color = textColor.copy(alpha = 0.7f), fontSize = (safeConfig.fontSize * 0.9).sp) }
                }
            } else {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("${weather.temperature.roundToInt()}°", color = textColor, fontSize = safeConfig.fontSize.sp, fontWeight = FontWeight.Bold)
                    // When stacked under the temperature, the city uses a smaller 70% size. There
                    // is no spacer, because the column already separates the rows.
                    if (safeConfig.showCity) { Text(weather.city, color = textColor.copy(alpha = 0.7f), fontSize = (safeConfig.fontSize * 0.7).sp) }
                }
            }
        } else { Text(text = "No weather", color = Color.Gray, fontSize = 12.sp) }
    }
}

// Maps weather condition codes to icons
private fun getWeatherIcon(code: Int): ImageVector = when (code) { 0 -> Icons.Default.WbSunny; 1, 2, 3 -> Icons.Default.Cloud; 45, 48 -> Icons.Default.CloudQueue; 51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> Icons.Default.BeachAccess; 71, 73, 75, 77, 85, 86 -> Icons.Default.AcUnit; 95, 96, 99 -> Icons.Default.Thunderstorm; else -> Icons.Default.QuestionMark }
