/*
 * Holds the navigation route strings. Constants are patterns whose braced segments are
 * placeholders, and the helper functions fill those placeholders to build concrete routes. Each
 * builder's output must keep the same shape as its pattern, so changing one means changing the
 * other.
 */
package ch.renridex.drivehub.ui.navigation

object Routes {
    const val Launcher = "launcher"
    const val LauncherEdit = "launcher_edit"
    const val Layouts = "layouts"
    /**
     * type and parentGroupId are optional query arguments, and the builder below omits either one
     * when it is null.
     */
    const val ElementEditor = "element/{layoutId}/{elementId}?type={type}&parentGroupId={parentGroupId}"
    const val Triggers = "triggers"
    const val VehicleProfiles = "vehicle_profiles"
    const val ProfileEditor = "profile_editor/{profileId}"
    const val GroupTemplates = "group_templates"
    const val ColorProfiles = "color_profiles"
    const val ColorProfileEditor = "color_profile_editor/{profileId}"
    const val Settings = "settings"
    const val RadioEditor = "radio_editor"
    const val TvEditor = "tv_editor"
    const val VideoEditor = "video_editor"
    const val TripLogList = "trip_log_list"
    const val TripLogDetail = "trip_log_detail/{tripId}"
    const val Upgrade = "upgrade"

    // Settings sub-routes
    const val SettingsLayout = "settings_layout"
    const val SettingsServer = "settings_server"
    const val SettingsVoice = "settings_voice"
    const val SettingsVehicle = "settings_vehicle"
    const val SettingsSdvc = "settings_sdvc"
    const val SettingsAutomation = "settings_automation"
    const val SettingsWeather = "settings_weather"
    const val SettingsDiagnostics = "settings_diagnostics"
    const val SettingsMedia = "settings_media"
    const val SettingsPlex = "settings_plex"

    fun profileEditor(profileId: String) = "profile_editor/$profileId"
    fun colorProfileEditor(profileId: String) = "color_profile_editor/$profileId"
    /**
     * Appends only the non-null query parameters. For example, elementEditor(3, "e1", type =
     * "gauge") gives "element/3/e1?type=gauge", and with neither given it gives "element/3/e1".
     */
    fun elementEditor(layoutId: Long, elementId: String, type: String? = null, parentGroupId: String? = null): String {
        val params = listOfNotNull(
            type?.let { "type=$it" },
            parentGroupId?.let { "parentGroupId=$it" },
        )
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return "element/$layoutId/$elementId$query"
    }

    fun tripLogDetail(tripId: String) = "trip_log_detail/$tripId"
}
