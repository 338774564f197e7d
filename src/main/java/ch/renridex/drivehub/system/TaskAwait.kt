package ch.renridex.drivehub.system

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Suspends until the task completes; yields null if it did not succeed.
 */
suspend fun <T> Task<T>.await(): T? = suspendCancellableCoroutine { cont ->
    addOnCompleteListener {
        // Failed and cancelled tasks both resume with null, so callers cannot tell them apart from
        // a successful null result.
        if (it.isSuccessful) {
            cont.resume(it.result)
        } else {
            cont.resume(null)
        }
    }
}
