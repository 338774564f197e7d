package ch.renridex.drivehub.ui.viewmodel

import kotlinx.coroutines.flow.first

internal suspend fun SettingsViewModel.setCanbusDiagnosticsEnabled(enabled: Boolean) {
    // Enabling requires Pro, read once from the current value. Disabling is always written.
    if (enabled && !entitlementManager.isPro().first()) return
    settingsRepository.setCanbusDiagnosticsEnabled(enabled)
}
