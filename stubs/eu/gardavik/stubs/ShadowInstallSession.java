// Stand-in for the system installer's answer to a committed session: Android first asks the
// user to confirm an app's own update, so this answers STATUS_PENDING_USER_ACTION with the
// confirmation screen's intent (Robolectric's own shadow sends no status at all).
package eu.gardavik.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int id = ReflectionHelpers.getField(this, "sessionId");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
        try {
            // Replies before commit returns, and nothing is installed; Android's installer replies
            // asynchronously.
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                    .putExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
