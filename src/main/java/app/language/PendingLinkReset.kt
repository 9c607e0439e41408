package app.language

import com.persianabet.MainActivity

/**
 * Opens the pending notification link (or the default page) and then clears the loading state.
 */
suspend fun PendingLinkReset(activity: MainActivity) {
    MainActivity.log("handleNotificationIntent", "pendingNotificationLink: ${activity.pendingNotificationLink}")
    activity.pendingNotificationLink?.takeIf { it.isNotEmpty() }?.let { link ->
        activity.openLink(link)
    } ?: activity.openLink(null)
    // Cleared only after openLink returns. If openLink throws, loading stays set.
    activity.isLoading = false
    activity.updateLoadingState()
}
