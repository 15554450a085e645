/*
 * Stand-in for the phone's device policy service where Robolectric's DevicePolicyManager shadow
 * has nothing: the factory-reset-protection policy and giving up device owner. It is not Android's
 * service; robolectric.properties installs it for the tests and the start.
 */
package dispositivo;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.ComponentName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class PoliticaDelEquipo extends ShadowDevicePolicyManager {
    private FactoryResetProtectionPolicy frp;

    @Implementation
    protected void setFactoryResetProtectionPolicy(ComponentName admin, FactoryResetProtectionPolicy policy) {
        frp = policy;
    }

    @Implementation
    protected FactoryResetProtectionPolicy getFactoryResetProtectionPolicy(ComponentName admin) {
        return frp;
    }

    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        ComponentName owner = getDeviceOwnerComponentOnAnyUser();
        // A non-owner package returns silently here; Android throws SecurityException instead.
        if (owner == null || !owner.getPackageName().equals(packageName)) return;
        setDeviceOwner(null);
        removeActiveAdmin(owner);
    }
}
