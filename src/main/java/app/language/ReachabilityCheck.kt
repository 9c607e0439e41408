package app.language

import com.persianabet.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks on the IO dispatcher whether the server can be reached.
 */
suspend fun ReachabilityCheck(activity: MainActivity): Boolean =
    withContext(Dispatchers.IO) {
        // The check runs on IO so it never blocks the caller's thread.
        activity.isServerReachable()
    }
