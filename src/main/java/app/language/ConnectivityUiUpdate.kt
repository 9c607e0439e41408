package app.language

import android.view.View

import com.persianabet.MainActivity

/**
 * Shows the error screen when the server can't be reached and hides it when it can, then ends loading.
 */
fun ConnectivityUiUpdate(reachable: Boolean, activity: MainActivity) {
    MainActivity.log("ConnectivityUiUpdate", "reachable: $reachable")
    activity.errorScreen.visibility = if (reachable) View.GONE else View.VISIBLE
    activity.isLoading = false
    activity.updateLoadingState()
}
