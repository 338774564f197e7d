/*
 * Hosts the app's Compose UI and shows a permission onboarding screen until every required runtime
 * permission and the overlay permission are granted. Once they are, it shows the navigation host
 * and starts or stops the OBD service to match a stored setting. Permission state is re-read on
 * create, after each permission dialog result and on every resume. Voice requests arrive from a
 * shared flow. Assistant-style requests wait until the window is resumed, focused and attached,
 * with a 2-second fallback. Home intents increment a counter that is passed into navigation.
 */
package ch.renridex.drivehub

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import ch.renridex.drivehub.system.VoiceAssistantLauncher
import ch.renridex.drivehub.system.VoiceStartMode
import ch.renridex.drivehub.ui.navigation.AppNavHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Maps each permission name to its granted flag. It is a snapshot state map, so the onboarding
     * screen recomposes whenever updatePermissionState writes to it.
     */
    private val permissionsState = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()
    /**
     * Chooses between the onboarding screen and the main UI in setContent.
     */
    private val isAllGranted = androidx.compose.runtime.mutableStateOf(false)
    
    // Voice assistant launch deferral
    private var pendingVoiceMode: VoiceStartMode? = null
    /**
     * Wall-clock millis of the latest focus gain, set in onWindowFocusChanged.
     */
    private var lastFocusTime = 0L
    private var lastResumeTime = 0L
    
    // Launcher Home signal (incremented on every Home intent)
    private val homeTrigger = androidx.compose.runtime.mutableStateOf(0)
    
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Only MAIN intents with the HOME category count. Each press changes the value AppNavHost
        // receives (for example 1 to 2), so a repeated Home press still yields a new value.
        if (intent.action == android.content.Intent.ACTION_MAIN && intent.hasCategory(android.content.Intent.CATEGORY_HOME)) {
            homeTrigger.value++
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val app = application as ch.renridex.drivehub.DriveHubApplication
        if (hasFocus) {
            lastFocusTime = System.currentTimeMillis()
            // The pending mode is cleared before launching. The 2-second timeout coroutine then
            // finds pendingVoiceMode no longer equal to its mode and does not launch a second
            // time.
            val pending = pendingVoiceMode
            if (pending != null) {
                pendingVoiceMode = null
                launchVoiceAssistantInternal(pending, "AFTER_FOCUS")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lastResumeTime = System.currentTimeMillis()
    }

    private fun launchVoiceAssistantInternal(mode: VoiceStartMode, triggerSource: String) {
        val app = application as ch.renridex.drivehub.DriveHubApplication
        val now = System.currentTimeMillis()
        val lifecycleState = lifecycle.currentState
        val hasFocus = hasWindowFocus()
        
        val decorView = window.decorView
        val isAttached = decorView.isAttachedToWindow
        val isFinishing = isFinishing
        val isDestroyed = isDestroyed
        val currentFocus = currentFocus

        // Only ASSIST and AUTO_TRY_ALL are deferred. Every other mode goes straight to
        // performLaunch whatever the window state.
        val isAssistantIntent = mode == VoiceStartMode.ASSIST || mode == VoiceStartMode.AUTO_TRY_ALL
        val isReady = lifecycleState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) && 
                     hasFocus &&
                     isAttached &&
                     !isFinishing && !isDestroyed

        // A request made while the activity is finishing or destroyed is dropped. Otherwise the
        // mode is parked, and whichever comes first, the next focus gain or the 2000 ms timer,
        // launches it.
        if (isAssistantIntent && !isReady) {
            if (isFinishing || isDestroyed) {
                return
            }
            pendingVoiceMode = mode
            lifecycleScope.launch {
                delay(2000)
                // If focus already consumed the mode, or a newer request replaced it, this check
                // fails and the timer does nothing.
                if (pendingVoiceMode == mode) {
                    pendingVoiceMode = null
                    performLaunch(mode, "TIMEOUT_FALLBACK")
                }
            }
        } else {
            performLaunch(mode, "IMMEDIATE")
        }
    }

    private fun performLaunch(mode: VoiceStartMode, logType: String) {
        val app = application as ch.renridex.drivehub.DriveHubApplication

        // IME Sanitization
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.ime())

        // The post runs the launch on the UI thread after the current message, which is after the
        // IME hide request above has been issued.
        window.decorView.post {
            lifecycleScope.launch {
                // Each reported status is shown through voiceCommandManager and cleared 3000 ms
                // later. It is cleared only if it is still the current status, so a newer status
                // set within those 3 s is not wiped.
                VoiceAssistantLauncher.launch(this@MainActivity, mode) { status ->
                    app.container.voiceCommandManager.setExternalStatus(status)
                    launch {
                        delay(3000)
                        if (app.container.voiceCommandManager.externalStatus.value == status) {
                            app.container.voiceCommandManager.setExternalStatus(null)
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val OVERLAY_PERMISSION = "android.permission.SYSTEM_ALERT_WINDOW"
    }

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED. The callback ignores the result map and re-reads every permission.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        updatePermissionState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Detect if opened directly by launcher
        val isHome = intent?.action == android.content.Intent.ACTION_MAIN &&
                     intent?.hasCategory(android.content.Intent.CATEGORY_HOME) == true
        // On a cold start from the launcher the counter becomes 1 rather than staying 0.
        if (isHome) homeTrigger.value = 1

        enableEdgeToEdge()

        // Allow window to draw behind system bars for full edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val app = application as DriveHubApplication

        updatePermissionState()
        // Re-checking on every resume picks up grants made outside the app, such as on the overlay
        // settings screen or the app details screen.
        lifecycle.addObserver(androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                updatePermissionState()
            }
        })

        setContent {
            // Apply immersive mode based on persisted preference
            val immersive by app.container.settingsRepository.immersiveStatus
                .collectAsStateWithLifecycle(initialValue = true)

            // Keyed on Unit, so the collector starts once per composition and is cancelled when
            // the composition leaves.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                app.container.voiceCommandManager.externalVoiceRequests.collect { mode ->
                    launchVoiceAssistantInternal(mode, "COLLECTOR")
                }
            }

            // Reruns whenever the preference changes. Because the initial value is true, the bars
            // are hidden until the repository emits.
            androidx.compose.runtime.LaunchedEffect(immersive) {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                if (immersive) {
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    controller.show(WindowInsetsCompat.Type.systemBars())
                }
            }

            // The onboarding screen stays until updatePermissionState sets isAllGranted.
            if (!isAllGranted.value) {
                PermissionOnboarding(
                    permissionsState = permissionsState,
                    onRequestPermissions = { checkAndRequestPermissions() },
                    onOpenAppSettings = {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = android.net.Uri.fromParts("package", packageName, null)
                        }
                        startActivity(intent)
                    }
                )
            } else {
                // Connectivity & Services Control
                val externalEnabled by app.container.settingsRepository.externalServicesEnabled
                    .collectAsStateWithLifecycle(initialValue = true)

                // Keyed on the setting, so each change starts or stops the service. The initial
                // value of true means a start is attempted before the stored value is known.
                androidx.compose.runtime.LaunchedEffect(externalEnabled) {
                    if (externalEnabled) {
                        ch.renridex.drivehub.obd.OBDService.start(this@MainActivity)
                    } else {
                        ch.renridex.drivehub.obd.OBDService.stop(this@MainActivity)
                    }
                }

                AppNavHost(homeTrigger = homeTrigger.value)
            }
        }
    }

    /**
     * On an SDK 33 device this writes 8 entries: 4 base permissions, 2 Bluetooth, 1 notifications
     * and the overlay. Any single false keeps the onboarding screen.
     */
    private fun updatePermissionState() {
        var allGranted = true
        getRequiredPermissions().forEach { permission ->
            val isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
            permissionsState[permission] = isGranted
            if (!isGranted) allGranted = false
        }
        // Check overlay too
        permissionsState[OVERLAY_PERMISSION] = hasOverlayPermission()
        if (!hasOverlayPermission()) allGranted = false
        isAllGranted.value = allGranted
        
        // Start the element overlay once overlay permission is granted
        if (hasOverlayPermission()) {
            (application as DriveHubApplication).container.elementOverlayManager.start()
        }
    }

    private fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /**
     * Bluetooth scan and connect are added from Android 12 (S), and notifications from Android 13
     * (TIRAMISU).
     */
    private fun getRequiredPermissions(): List<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        
        return perms
    }

    /**
     * Works in order. Missing runtime permissions are requested first through the dialog. Only
     * after those are granted does it open the overlay settings screen, whose result is picked up
     * by the resume observer. With nothing missing, it just refreshes the state.
     */
    private fun checkAndRequestPermissions() {
        val required = getRequiredPermissions()
        val missing = required.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // Only the missing permissions are requested, so those already granted are not asked for
        // again.
        if (missing.isNotEmpty()) {
            requestPermissionLauncher.launch(missing.toTypedArray())
        } else if (!hasOverlayPermission()) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } else {
            updatePermissionState()
        }
    }

    /**
     * The widget host listens only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        (application as ch.renridex.drivehub.DriveHubApplication).container.widgetHostHolder.startListening()
    }

    override fun onStop() {
        (application as ch.renridex.drivehub.DriveHubApplication).container.widgetHostHolder.stopListening()
        super.onStop()
    }
}
