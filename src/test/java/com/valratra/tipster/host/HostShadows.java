/*
 * Declares Robolectric shadows with no members of their own, so they behave only as the
 * ShadowViewGroup and ShadowActivity they extend, plus one shadow that replaces a single static
 * method. Robolectric finds them through robolectric.properties rather than through any reference
 * in the test code.
 */
package com.valratra.tipster.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric host settings, named in robolectric.properties. Robolectric's default TabHost,
 * ActivityGroup and TabActivity shadows start no tab activities, so these let the framework's own code run, and the
 * SDK sandbox check that LocalActivityManager reaches answers false, as on a device with no sandbox.
 */
public class HostShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * TabHost.TabSpec is not a View, so its shadow has no view shadow to extend.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    /**
     * Extends RealActivityGroup to match the framework, where TabActivity extends ActivityGroup.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(SdkSandboxActivityAuthority.class)
    public static class NoSdkSandbox {
        /**
         * Robolectric runs this in place of the framework's static method, matched by its name and
         * parameter types, so the signature has to stay as it is.
         */
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Gives false for every context and intent, including null ones, since neither
            // argument is read.
            return false;
        }
    }
}
