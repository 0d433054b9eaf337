/*
 * Checks that the app's manifest both declares and requests the C2D_MESSAGE permission, reading
 * both lists through the package manager with GET_PERMISSIONS.
 */
package com.pelnotra.idlefort.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void c2dMessageIsThePermissionTheAppDeclaresAndUses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Manifest here is this package's own class, not android.Manifest, which is not imported;
        // the declared permission is expected first in the list.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
