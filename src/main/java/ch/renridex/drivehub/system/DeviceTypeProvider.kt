package ch.renridex.drivehub.system

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Provider-Klasse zur Ermittlung des Gerätetyps
 * 
 * <p>Diese Klasse bietet Methoden zur Erkennung des Gerätetyps
 * anhand verschiedener Heuristiken wie UI-Modus, Systemfeatures und Build-Eigenschaften.
 */
object DeviceTypeProvider {
    
    /**
     * Ermittelt den Gerätetyp.
     * 
     * @param context Android Context
     * @return Gerätetyp: 'phone', 'hu' (Headunit), 'emulator' oder 'unknown'
     */
    fun getDeviceType(context: Context): String {
        // Any exception from the resource or package checks yields "unknown" instead of
        // propagating.
        return try {
            // Emulator-Check zuerst (höchste Priorität)
            if (isEmulator()) {
                // This return leaves the function directly, so an emulator is reported even when
                // car mode is also set.
                return "emulator"
            }
            
            // Prüfe ob es ein Auto ist
            val uiModeManager = context.resources.configuration.uiMode
            // The mask keeps only the UI type bits; without it, night-mode bits would break the
            // equality.
            val isCarMode = (uiModeManager and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                    android.content.res.Configuration.UI_MODE_TYPE_CAR
            val isCar = context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
            
            // Rockchip/Car-Head-Unit Check
            val hardware = Build.HARDWARE.lowercase()
            // && binds tighter than ||, so a "generic" brand counts only together with a model
            // containing "car". Any of the three hardware names alone is enough. All of these
            // checks ignore case.
            val isRockchip = hardware.contains("rockchip") ||
                           hardware.contains("sunxi") ||
                           hardware.contains("fyt") ||
                           Build.BRAND.lowercase().contains("generic") &&
                           Build.MODEL.lowercase().contains("car")
            
            when {
                // One car signal is enough for "hu"; with none, the device is reported as "phone".
                isCarMode || isCar || isRockchip -> "hu"
                else -> "phone"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    /**
     * Prüft ob die App im Android-Emulator läuft.
     * Basiert auf Heuristiken über Build-Eigenschaften.
     */
    private fun isEmulator(): Boolean {
        // These checks are case-sensitive, unlike the lowercased head-unit checks. Brand and
        // device must both start with "generic", while any single other match is enough.
        return (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")  // NOSONAR - Android Emulator Erkennung
                || Build.MODEL.contains("Emulator")    // NOSONAR - Android Emulator Erkennung
                || Build.MODEL.contains("Android SDK built for x86") // NOSONAR - Android Emulator Erkennung
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")  // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("google_sdk")  // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("sdk")         // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("sdk_x86")     // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("vbox86p")     // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("emulator")    // NOSONAR - Android Emulator Erkennung
                || Build.PRODUCT.contains("simulator")   // NOSONAR - Android Emulator Erkennung
    }
}
