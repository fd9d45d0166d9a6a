/*
 * Checks under Robolectric that the application's name string, an integer resource and the small
 * icon resolve through the imported resource constants, and that the permission declared by this
 * package's Manifest constants is signature-protected.
 */
package com.galtetix.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.PermissionInfo;

import com.galtetix.town.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void wrappersResolveInTheAppsManifestAndResources() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Town", app.getString(R.string.app_name));
        assertEquals(12451000, app.getResources().getInteger(R.integer.google_play_services_version));
        assertNotNull(app.getDrawable(R.drawable.small_icon));
        // getPermissionInfo throws NameNotFoundException when the permission is not declared, so a
        // missing declaration fails the test through the throws clause.
        PermissionInfo c2d = app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, c2d.getProtection());
    }
}
