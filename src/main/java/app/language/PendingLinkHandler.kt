package app.language

import com.persianabet.MainActivity

/**
 * Opens the pending notification link, or the default page when there is none.
 */
suspend fun PendingLinkHandler(activity: MainActivity) {
    MainActivity.log("handleNotificationIntent", "pendingNotificationLink: ${activity.pendingNotificationLink}")
    // An empty link is treated like no link, so openLink gets null.
    activity.pendingNotificationLink?.takeIf { it.isNotEmpty() }?.let { link ->
        activity.openLink(link)
    } ?: activity.openLink(null)
}
