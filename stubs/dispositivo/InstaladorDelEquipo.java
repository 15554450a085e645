/*
 * Stand-in for the phone's package installer at the end of a session: Robolectric's session takes
 * the commit but tells the caller's IntentSender nothing, so this one answers it with the
 * installer's status, success. It installs nothing and is not Android's installer;
 * robolectric.properties installs it for the tests and the start.
 */
package dispositivo;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstaladorDelEquipo extends ShadowPackageInstaller.ShadowSession {

    @Implementation
    protected void commit(IntentSender receptor) {
        // Always reports success, unlike Android, which reports the real install outcome.
        Intent estado = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        try {
            receptor.sendIntent(RuntimeEnvironment.getApplication(), 0, estado, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
