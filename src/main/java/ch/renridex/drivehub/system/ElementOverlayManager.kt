package ch.renridex.drivehub.system

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import ch.renridex.drivehub.data.repository.ColorProfileRepository
import ch.renridex.drivehub.data.repository.LauncherRepository
import ch.renridex.drivehub.domain.ElementConfig
import ch.renridex.drivehub.domain.ElementType
import ch.renridex.drivehub.domain.LauncherElement
import ch.renridex.drivehub.domain.LauncherLayout
import ch.renridex.drivehub.obd.ObdRepository
import ch.renridex.drivehub.obd.model.TelemetryRepository
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Manages TYPE_APPLICATION_OVERLAY windows for VEHICLE_OBD elements with
 * enableOverlay=true. Polls the launcher repository and adds/removes/updates
 * overlay views when elements change.
 *
 * Overlays are shown only while DriveHub is NOT the foreground app.
 */
class ElementOverlayManager(
    private val context: Context,
    internal val launcherRepository: LauncherRepository,
    private val obdRepository: ObdRepository,
    private val telemetryRepository: TelemetryRepository,
    private val colorProfileRepository: ColorProfileRepository,
) {
    companion object {
        /** Time DriveHub must stay in background before overlays appear. */
        private const val BACKGROUND_STABLE_DELAY_MS = 800L

        // Not focusable and not touchable, so touches pass through to the app
        // underneath; laid out in screen coordinates.
        private const val OVERLAY_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        private const val OVERLAY_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        private const val OVERLAY_FORMAT = PixelFormat.TRANSLUCENT
    }

    /**
     * Main dispatcher keeps every access to overlays, the counters and WindowManager on one
     * thread, so no locking is used; SupervisorJob lets one child fail without cancelling the
     * other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val overlays = mutableMapOf<String, OverlayHolder>()

    private var elementsJob: Job? = null
    private var syncJob: Job? = null

    /**
     * Tracks timestamp when DriveHub first became confirmed background.
     * Overlays appear only after [BACKGROUND_STABLE_DELAY_MS] have elapsed.
     */
    private var backgroundSince = 0L

    /**
     * Foreground/background state, synced from the lifecycle counters by the
     * polling loop in init. Defaults to foreground (true) so that overlays
     * cannot be created during initialization before the first Activity fires.
     */
    private val _isForeground = MutableStateFlow(true)

    /**
     * Tracks the number of started/resumed Activities.
     * Foreground when both start and resume counts > 0.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        var started = 0
        var resumed = 0

        // Plain Ints are enough because lifecycle callbacks and the polling loop both run on the
        // main thread.
        override fun onActivityStarted(activity: Activity) { started++ }
        override fun onActivityStopped(activity: Activity) { started-- }
        override fun onActivityResumed(activity: Activity) { resumed++ }
        override fun onActivityPaused(activity: Activity) { resumed-- }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * If context is not the Application, nothing is registered, the counters stay 0 and DriveHub
     * always counts as background.
     */
    init {
        (context as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        syncJob = launchForegroundSync()
    }

    private fun launchForegroundSync(): Job {
        // Periodically sync the foreground state from the lifecycle counters.
        return scope.launch {
            // Runs until the scope is cancelled; foreground changes are noticed up to 500 ms late.
            while (true) {
                val inForeground = isDriveHubInForeground()
                if (_isForeground.value != inForeground) {
                    _isForeground.value = inForeground
                    if (inForeground) {
                        // Immediately remove overlays when DriveHub comes to foreground
                        overlays.values.forEach { it.remove() }
                        overlays.clear()
                        // Reset so the next background period is timed from scratch.
                        backgroundSince = 0L
                        Log.d("ElementOverlay", "DriveHub in foreground, overlays cleared")
                    }
                }
                delay(500L)
            }
        }
    }

    fun start() {
        if (syncJob?.isActive != true) syncJob = launchForegroundSync()
        // Without permission the element loop never starts, but the foreground-sync loop keeps
        // running.
        if (!Settings.canDrawOverlays(context)) {
            Log.w("ElementOverlay", "Overlay permission not granted")
            return
        }
        Log.d("ElementOverlay", "Starting overlay manager")
        observeElements()
    }

    fun stop() {
        elementsJob?.cancel()
        // This also cancels the foreground-sync loop launched in init; start() launches it
        // again.
        scope.coroutineContext.cancelChildren()
        overlays.values.forEach { it.remove() }
        overlays.clear()
        Log.d("ElementOverlay", "Stopped overlay manager")
    }

    fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(context)

    fun requestOverlayPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:${context.packageName}")
            // Needed to start an Activity from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Confirmed foreground state — only true when both start and resume > 0.
     */
    internal fun isDriveHubInForeground(): Boolean =
        lifecycleCallbacks.resumed > 0 && lifecycleCallbacks.started > 0

    // ---- Observation loop ----

    private fun observeElements() {
        // Cancel any earlier loop so repeated start() calls do not run two.
        elementsJob?.cancel()
        elementsJob = scope.launch {
            // React to foreground state changes; while in background, poll the
            // element list and keep overlays in sync.
            _isForeground.collect { isForeground ->
                if (isForeground) {
                    overlays.values.forEach { it.remove() }
                    overlays.clear()
                    return@collect
                }
                // DriveHub appears in background — wait until stable, then
                // re-read the latest element list to create overlays.
                while (true) {
                    // Break out of this loop if DriveHub comes back to foreground
                    if (isDriveHubInForeground()) {
                        overlays.values.forEach { it.remove() }
                        overlays.clear()
                        return@collect
                    }
                    // The first call only starts the timer and returns false, so overlays appear
                    // on the next pass: check at t=0, delay 1000, check at t≈1000 ≥ 800.
                    if (hasBeenBackgroundStableForAWhile()) {
                        // Stable background — read latest elements and process
                        val elementsFlow = launcherRepository.getAllLauncherElements()
                        val elements = try {
                            elementsFlow.first()
                        } catch (_: Exception) { emptyList() }
                        val layoutId = try {
                            launcherRepository.getActiveLayoutEntity()?.id
                        } catch (_: Exception) { null }
                        // With no active layout, or if the lookup throws, layoutId is null and
                        // only elements whose layoutId equals null are kept.
                        processOverlayElements(elements.filter { it.layoutId == layoutId })
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * Returns true once DriveHub has been in background for at least
     * [BACKGROUND_STABLE_DELAY_MS].
     */
    internal fun hasBeenBackgroundStableForAWhile(): Boolean {
        val now = System.currentTimeMillis()
        if (!isDriveHubInForeground()) {
            // 0 means not timing; it is reset whenever DriveHub is seen in foreground.
            if (backgroundSince == 0L) backgroundSince = now
            return now - backgroundSince >= BACKGROUND_STABLE_DELAY_MS
        }
        backgroundSince = 0L
        return false
    }

    // ---- Overlay management ----

    /**
     * Syncs the overlay windows with the given elements: removes stale overlays,
     * updates existing ones and creates missing ones.
     */
    internal suspend fun processOverlayElements(elements: List<LauncherElement>) {
        val vehicleObdElements = elements.filter { element ->
            element.type == ElementType.VEHICLE_OBD &&
                (element.config as? ElementConfig.VehicleObd)?.enableOverlay == true
        }

        val elementIds = vehicleObdElements.map { it.id }.toSet()

        // Remove overlays for elements that no longer exist
        for (id in overlays.keys.toList()) {
            if (id !in elementIds) {
                removeOverlay(id)
            }
        }

        // Fetch layouts to size the overlays
        val layouts = try {
            // On failure there are no layouts, so every element falls back to 1280x720 at 160 dpi.
            launcherRepository.observeLayouts().first()
        } catch (_: Exception) { emptyList() }
        val layoutsById = layouts.associateBy { it.id }

        // Add or update overlays
        for (element in vehicleObdElements) {
            if (overlays.containsKey(element.id)) {
                // A missing layout passes null, which selects the default design size and dpi.
                updateOverlay(element, layoutsById[element.layoutId])
            } else {
                createOverlay(element, layoutsById[element.layoutId])
            }
        }
    }

    private fun createOverlay(element: LauncherElement, layout: LauncherLayout?) {
        // Skip if DriveHub is currently in foreground — overlays should never render over the app
        if (isDriveHubInForeground()) return

        val view = when (element.type) {
            ElementType.VEHICLE_OBD -> {
                // Elements reach here only after the VehicleObd config filter, so this cast holds.
                val config = element.config as ElementConfig.VehicleObd
                OverlayGaugeView(context, config, obdRepository, telemetryRepository, colorProfileRepository, layout?.targetDpi ?: 160)
            }
            else -> View(context)
        }

        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels.toFloat()
        val screenHeight = metrics.heightPixels.toFloat()
        val designWidth = layout?.designWidth?.toFloat() ?: 1280f
        val designHeight = layout?.designHeight?.toFloat() ?: 720f

        val rect = LayoutScreenTransform.elementRect(
            elementX = element.x,
            elementY = element.y,
            elementWidth = element.width,
            elementHeight = element.height,
            designWidth = designWidth,
            designHeight = designHeight,
            targetDpi = layout?.targetDpi ?: 160,
            screenWidthPx = screenWidth,
            screenHeightPx = screenHeight,
        )

        val params = WindowManager.LayoutParams(
            rect.width.roundToInt(),
            rect.height.roundToInt(),
            OVERLAY_TYPE,
            OVERLAY_FLAGS,
            OVERLAY_FORMAT,
        ).apply {
            // x and y are offsets from the top-left only with this gravity; other gravities make
            // them relative to that edge.
            gravity = Gravity.TOP or Gravity.START
            x = rect.left.roundToInt()
            y = rect.top.roundToInt()
        }

        try {
            windowManager.addView(view, params)
            // Recorded only after addView succeeds, so a failed add is retried on the next pass.
            overlays[element.id] = OverlayHolder(view, params, element)
        } catch (e: Exception) {
            Log.e("ElementOverlay", "Failed to add overlay view", e)
        }
    }

    private fun updateOverlay(element: LauncherElement, layout: LauncherLayout?) {
        // Never update if DriveHub is in foreground
        if (isDriveHubInForeground()) return

        val holder = overlays[element.id] ?: return

        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels.toFloat()
        val screenHeight = metrics.heightPixels.toFloat()
        val designWidth = layout?.designWidth?.toFloat() ?: 1280f
        val designHeight = layout?.designHeight?.toFloat() ?: 720f

        val rect = LayoutScreenTransform.elementRect(
            elementX = element.x,
            elementY = element.y,
            elementWidth = element.width,
            elementHeight = element.height,
            designWidth = designWidth,
            designHeight = designHeight,
            targetDpi = layout?.targetDpi ?: 160,
            screenWidthPx = screenWidth,
            screenHeightPx = screenHeight,
        )

        holder.params.width = rect.width.roundToInt()
        holder.params.height = rect.height.roundToInt()
        holder.params.x = rect.left.roundToInt()
        holder.params.y = rect.top.roundToInt()

        try {
            windowManager.updateViewLayout(holder.view, holder.params)
            // The stored element changes only if the window update succeeded.
            holder.element = element

            // Pass the new config to the gauge
            if (holder.view is OverlayGaugeView) {
                val config = element.config as ElementConfig.VehicleObd
                holder.view.updateConfig(config)
            }
        } catch (e: Exception) {
            Log.e("ElementOverlay", "Failed to update overlay view", e)
        }
    }

    private fun removeOverlay(id: String) {
        // Take it out of the map first; a missing id gives null and nothing is detached.
        val holder = overlays.remove(id)
        holder?.remove()
    }

    private data class OverlayHolder(
        val view: View,
        var params: WindowManager.LayoutParams,
        var element: LauncherElement,
    ) {
        fun remove() {
            try {
                val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.removeView(view)
            } catch (e: Exception) {
                Log.e("ElementOverlay", "Failed to remove overlay", e)
            }
        }
    }
}
