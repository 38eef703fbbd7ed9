package eu.gardavik.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
   UpdateReceiver receives PackageInstaller session status for updates started by
  {@link Updater#install} and passes it to the registered callback. When the
  user has to confirm the installation, it opens the system confirmation screen.
 */
public class UpdateReceiver extends BroadcastReceiver {

    static final String ACTION = "eu.gardavik.speedtest.UPDATE_STATUS";

    interface Callback {
        void onInstallResult(int status, String message);
    }

    /** Set and cleared by MainActivity; read when a status arrives. */
    static volatile Callback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra; older levels use the untyped form.
            Intent confirm = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // started from a receiver context, so it needs its own task
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                    // The final success or failure comes as a later broadcast to this receiver.
                    return; // frontend is updated when the system returns the result
                } catch (RuntimeException e) {
                    report(PackageInstaller.STATUS_FAILURE,
                            "systémový instalátor nelze otevřít");
                    return;
                }
            }
        }
        // Also reached when the confirmation intent is absent, passing the pending status on to
        // the callback.
        report(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }

    /** report passes the result to the callback, if one is registered. */
    private static void report(int status, String message) {
        // Read once so a concurrent clear in onDestroy cannot null it between check and call.
        Callback cb = callback;
        if (cb != null) cb.onInstallResult(status, message);
    }
}
