/*
 * Handles two update broadcasts: the system notice that this package was replaced, which is passed
 * to Updater.notifyUpdated, and install-session results under ACTION_STATUS. For a result, it
 * either opens the confirmation screen the installer supplied, does nothing for success or a user
 * abort, or reports any other status through VpnStatus, appending the installer's message when
 * there is one.
 */
package com.raltavik.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Принимает статусы установки обновления. */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> Updater.notifyUpdated(context)
            ACTION_STATUS -> {
                // A missing status extra defaults to STATUS_FAILURE and so ends up in the error
                // branch.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
                )
                when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // API 33 adds the typed getter; older versions use the deprecated untyped
                        // one.
                        val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        }
                        // NEW_TASK is required because a receiver's context is not an activity. If
                        // the extra is absent, nothing is started.
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ?.let { context.startActivity(it) }
                    }
                    // A user cancelling the install is not reported as an error.
                    PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {}
                    else -> {
                        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                        VpnStatus.reportError(
                            "Обновление не установилось" +
                                if (msg.isNotBlank()) ": $msg" else ""
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The custom action that routes installer results into the status branch of onReceive.
         */
        const val ACTION_STATUS = "com.raltavik.vpn.UPDATE_STATUS"
    }
}
