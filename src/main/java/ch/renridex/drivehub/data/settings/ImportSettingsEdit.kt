/*
 * Serves as a DataStore edit transform: when invoked with the MutablePreferences being edited, it
 * copies each field of the held SettingsExport into its matching entry in SettingsRepository.Keys.
 * Most fields are assigned as they are. customWallpaperUri and customProfilesJson are checked for
 * null and remove their key instead. obdDeviceAddress, useInternalVoice and externalVoiceMode get
 * fixed fallbacks when null, so their keys are always written.
 */
package ch.renridex.drivehub.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import ch.renridex.drivehub.data.settings.SettingsRepository.Keys
import ch.renridex.drivehub.domain.SettingsExport

/**
 * Writes an imported settings payload over the DataStore preferences. Keys that are not
 * part of the export are left unchanged.
 */
internal class ImportSettingsEdit(
    private val settingsExport: SettingsExport,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Only sets or removes keys on the given preferences, so the whole import lands as a single
     * edit of whatever DataStore applies it.
     */
    override suspend fun invoke(p: MutablePreferences) {
        p[Keys.snapToGrid] = settingsExport.snapToGrid
        p[Keys.immersiveStatus] = settingsExport.immersiveStatus
        p[Keys.showWallpaper] = settingsExport.showWallpaper
        // A null URI deletes the key instead of storing an empty value; e.g. importing an export
        // without a custom wallpaper clears any wallpaper URI already set here.
        if (settingsExport.customWallpaperUri != null) p[Keys.customWallpaperUri] = settingsExport.customWallpaperUri
        else p.remove(Keys.customWallpaperUri)
        p[Keys.editorToolbarScale] = settingsExport.editorToolbarScale
        p[Keys.editorBarOffsetX] = settingsExport.editorBarOffsetX
        p[Keys.editorBarOffsetY] = settingsExport.editorBarOffsetY
        p[Keys.lightMode] = settingsExport.lightMode
        p[Keys.remoteMode] = settingsExport.remoteMode
        // Unlike the URI above, a null address is stored as an empty string rather than removing
        // the key, so the key is always present afterwards.
        p[Keys.obdDeviceAddress] = settingsExport.obdDeviceAddress ?: ""
        p[Keys.obdProtocol] = settingsExport.obdProtocol
        p[Keys.obdUpdateInterval] = settingsExport.obdUpdateInterval
        p[Keys.obdAutoConnect] = settingsExport.obdAutoConnect
        p[Keys.obdDataSource] = settingsExport.obdDataSource
        p[Keys.activeProfileId] = settingsExport.activeProfileId
        // Same rule as the wallpaper URI: a null profiles JSON removes any stored custom profiles
        // instead of keeping the current ones.
        if (settingsExport.customProfilesJson != null) p[Keys.customProfilesJson] = settingsExport.customProfilesJson
        else p.remove(Keys.customProfilesJson)
        p[Keys.selectedDrivingMode] = settingsExport.selectedDrivingMode
        p[Keys.mqttEnabled] = settingsExport.mqttEnabled
        p[Keys.mqttHost] = settingsExport.mqttHost
        p[Keys.mqttPort] = settingsExport.mqttPort
        p[Keys.mqttVehicleId] = settingsExport.mqttVehicleId
        p[Keys.mqttAllowInsecure] = settingsExport.mqttAllowInsecure
        p[Keys.canbusDiagnosticsEnabled] = settingsExport.canbusDiagnosticsEnabled
        p[Keys.weatherManualLocation] = settingsExport.weatherManualLocation
        p[Keys.layoutServerUrl] = settingsExport.layoutServerUrl
        p[Keys.naviVoiceEnabled] = settingsExport.naviVoiceEnabled
        p[Keys.loggingEnabled] = settingsExport.loggingEnabled
        p[Keys.verboseLogging] = settingsExport.verboseLogging
        p[Keys.externalServicesEnabled] = settingsExport.externalServicesEnabled
        // A null here falls back to true, and a null externalVoiceMode on the next line falls back
        // to AUTO_TRY_ALL.
        p[Keys.useInternalVoice] = settingsExport.useInternalVoice ?: true
        p[Keys.externalVoiceMode] = settingsExport.externalVoiceMode ?: "AUTO_TRY_ALL"
        p[Keys.sdvcEnabled] = settingsExport.sdvcEnabled
        p[Keys.sdvcStrength] = settingsExport.sdvcStrength
        p[Keys.sdvcMaxGain] = settingsExport.sdvcMaxGain
        p[Keys.sdvcUseCanSpeed] = settingsExport.sdvcUseCanSpeed
        p[Keys.sdvcStaleTimeoutMs] = settingsExport.sdvcStaleTimeoutMs
        p[Keys.hideEditButton] = settingsExport.hideEditButton
        p[Keys.editButtonPosition] = settingsExport.editButtonPosition
        p[Keys.editButtonPaddingH] = settingsExport.editButtonPaddingH
        p[Keys.editButtonPaddingV] = settingsExport.editButtonPaddingV
        p[Keys.editorHandleMode] = settingsExport.editorHandleMode
        p[Keys.tripLogEnabled] = settingsExport.tripLogEnabled
        p[Keys.tripLogAutoStart] = settingsExport.tripLogAutoStart
        p[Keys.tripLogRetentionDays] = settingsExport.tripLogRetentionDays
    }
}
