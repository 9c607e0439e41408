package app.language

import com.persianabet.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs the reachability check while the pending link is handled, then updates the UI.
 */
suspend fun StartupSequence(scope: CoroutineScope, activity: MainActivity) {
    // Start the reachability check in parallel
    val reachabilityJob = scope.async(Dispatchers.IO) { 
        // Started before the link is handled so both overlap. If it throws, the exception surfaces
        // at await.
        ReachabilityCheck(activity) 
    }

    // Handle the pending notification link
    withContext(Dispatchers.Main) {
        PendingLinkHandler(activity)
    }

    // Await reachability result
    val reachable = reachabilityJob.await()

    // Update the UI according to reachability
    withContext(Dispatchers.Main) {
        // Runs only after the link has been opened and the reachability result is known.
        ConnectivityUiUpdate(reachable, activity)
    }
}
