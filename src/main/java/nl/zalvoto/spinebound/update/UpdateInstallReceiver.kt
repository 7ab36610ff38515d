/*
 * Maps the installer's status extra to one reaction: pending confirmation relaunches the system
 * prompt, success returns silently, an abort returns after its own toast, and every other status
 * is logged and shown as a long toast. Runs independently of UpdateController.
 */
package nl.zalvoto.spinebound.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * Receives the `PackageInstaller` session outcome.
 *
 * - `STATUS_PENDING_USER_ACTION`: the confirmation intent is started so the prompt isn't lost.
 * - success needs no report.
 * - cancellation and failures have no waiting UI, so they're a readable toast.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it ends in the generic "could not
        // be installed" toast.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm =
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
            // A receiver's context is not an activity, so NEW_TASK is required; a null
            // confirmation intent drops the prompt silently.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return
        val message = when (status) {
            // Returning here skips both the log and the second toast below.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // the user backed out
                toast(context, "Update cancelled.")
                return
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> "Not enough storage to install the update."
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "This update is not compatible with this device."
            // A conflict gets the signing-key explanation.
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "This update is signed with a different key than the installed app, so Android cannot install it over it. Your data is untouched."
            else -> "The update could not be installed."
        }
        Log.w("AppUpdate", "update failed: $status ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        toast(context, message)
    }

    private fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
