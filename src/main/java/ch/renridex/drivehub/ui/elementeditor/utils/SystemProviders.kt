/*
 * Builds (id, display label) lists for the element editor: installed packages, launcher apps and
 * cameras. The two app lists are computed once on first composition inside remember and kept after
 * that, while the camera list starts empty and is filled later by a LaunchedEffect, whose
 * assignment causes a recomposition. If a query throws, its list comes back empty.
 */
package ch.renridex.drivehub.ui.elementeditor.utils

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Pairs are (package name, label), sorted by label; a label that fails to load falls back to the
 * package name.
 */
@Composable
fun rememberAvailableMediaPlayers(): List<Pair<String, String>> {
    val context = LocalContext.current
    return remember {
        val pm = context.packageManager
        val packages = try {
            pm.getInstalledPackages(0)
        } catch (e: Exception) {
            emptyList()
        }
        packages.mapNotNull { packageInfo ->
            val appInfo = packageInfo.applicationInfo
            if (appInfo != null) {
                val packageName = packageInfo.packageName
                val appName = try {
                    pm.getApplicationLabel(appInfo).toString()
                } catch (e: Exception) {
                    packageName
                }
                Pair(packageName, appName)
            } else {
                null
            }
        }.filter {
            // Drops pairs with empty labels and packages starting with the listed system prefixes,
            // plus the package named exactly "android".
            it.second.isNotEmpty() &&
                !it.first.startsWith("com.android.providers") &&
                !it.first.startsWith("com.android.systemui") &&
                it.first != "android"
        }.distinctBy { it.first }.sortedBy { it.second }
    }
}

/**
 * Lists only packages with a launcher activity; a package with several such activities keeps the
 * label of the first one returned.
 */
@Composable
fun rememberAvailableApps(): List<Pair<String, String>> {
    val context = LocalContext.current
    return remember {
        val pm = context.packageManager
        val mainIntent =
            Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val resolveInfos = try {
            pm.queryIntentActivities(mainIntent, 0)
        } catch (e: Exception) {
            emptyList()
        }
        resolveInfos.map {
            Pair(
                it.activityInfo.packageName,
                it.loadLabel(pm).toString()
            )
        }.distinctBy { it.first }.sortedBy { it.second }
    }
}

@Composable
fun rememberAvailableCameras(): List<Pair<String, String>> {
    val context = LocalContext.current
    // Holding the list in state lets the effect's later assignment recompose the callers.
    var cameras by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // The Unit key runs the query once for as long as this composable stays in composition.
    LaunchedEffect(Unit) {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val ids = cameraManager.cameraIdList
            cameras = ids.map { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // Labels follow lens facing, so a back-facing id "0" becomes "Rear Cam (0)"; a
                // null facing falls to the else branch.
                val name = when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> "Rear Cam ($id)"
                    CameraCharacteristics.LENS_FACING_FRONT -> "Front Cam ($id)"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "USB / External ($id)"
                    else -> "Camera $id"
                }
                Pair(id, name)
            }
        } catch (e: Exception) {
            // The assignment happens only after every camera is mapped, so a failure leaves the
            // previous list, empty on the first run.
            Log.e("ElementEditor", "Failed to list cameras", e)
        }
    }
    return cameras
}
