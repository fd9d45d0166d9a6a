/*
 * Drives PermissionsManager's static entry points against a Robolectric activity published as
 * UnityPlayer.currentActivity, and reads each answer as the last message logged under the "Unity"
 * tag. Check_Permission and ShouldShowRequestPermissionRationale answer at once.
 * Request_Permission starts PermissionsManager as an activity, which the tests build from the
 * started intent and then answer by calling onRequestPermissionsResult themselves, since
 * Robolectric shows no dialog.
 */
package com.Zalravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity unity;

    @Before
    public void startUnity() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a fresh activity and publishes it here, because the static calls under
        // test take no activity argument.
        UnityPlayer.currentActivity = unity;
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Throws IndexOutOfBoundsException when nothing was logged under "Unity", so a call that
        // sends no message fails the test instead of matching an older message.
        return logs.get(logs.size() - 1).msg;
    }

    private void setRationale(boolean show) {
        // Sets what shouldShowRequestPermissionRationale returns for CAMERA. Until it is set, the
        // answer is false, which is what the first check in rationaleReportsWhetherWeCanAskAgain
        // relies on.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
    }

    private PermissionsManager requestPermission() {
        PermissionsManager.Request_Permission(CAMERA);
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(PermissionsManager.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so whatever the activity does when it starts,
        // asking for the permission or finishing, has happened by the time this returns.
        return Robolectric.buildActivity(PermissionsManager.class, started).setup().get();
    }

    @Test
    public void checkPermissionReportsDeniedThenGranted() {
        PermissionsManager.Check_Permission(CAMERA);
        // Robolectric starts each test with no runtime permission granted.
        assertEquals("AndroidNative_Manager.Result_Check_Permission(PERMISSION_DENIED)", lastUnityMessage());
        shadowOf(unity.getApplication()).grantPermissions(CAMERA);
        PermissionsManager.Check_Permission(CAMERA);
        assertEquals("AndroidNative_Manager.Result_Check_Permission(PERMISSION_GRANTED)", lastUnityMessage());
    }

    @Test
    public void rationaleReportsWhetherWeCanAskAgain() {
        PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA);
        assertEquals("AndroidNative_Manager.Result_Check_CanWeAskAgain(false)", lastUnityMessage());
        setRationale(true);
        PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA);
        assertEquals("AndroidNative_Manager.Result_Check_CanWeAskAgain(true)", lastUnityMessage());
    }

    @Test
    public void requestFinishesAtOnceWhenPermissionHeld() {
        shadowOf(unity.getApplication()).grantPermissions(CAMERA);
        PermissionsManager manager = requestPermission();
        // With the permission already held, the activity is expected to finish without asking: a
        // null last request shows that no request was made.
        assertTrue(manager.isFinishing());
        assertNull(shadowOf(manager).getLastRequestedPermission());
    }

    @Test
    public void requestAsksAndReportsSuccess() {
        PermissionsManager manager = requestPermission();
        assertFalse(manager.isFinishing());
        PermissionsRequest request = shadowOf(manager).getLastRequestedPermission();
        assertEquals(PermissionsManager.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        // Delivers the user's answer directly, as the platform would after the dialog closes.
        manager.onRequestPermissionsResult(PermissionsManager.PERMISSION_REQUEST_CODE, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("AndroidNative_Manager.Result_Request_Permission(Success)", lastUnityMessage());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void refusalReportsDeniedOrDontAskAgain() {
        int[] refused = {PackageManager.PERMISSION_DENIED};
        setRationale(true);
        PermissionsManager manager = requestPermission();
        manager.onRequestPermissionsResult(PermissionsManager.PERMISSION_REQUEST_CODE, new String[] {CAMERA}, refused);
        // A refusal while rationale is true means the app may ask again, which is reported as
        // Denied.
        assertEquals("AndroidNative_Manager.Result_Request_Permission(Denied)", lastUnityMessage());
        assertTrue(manager.isFinishing());

        setRationale(false);
        requestPermission().onRequestPermissionsResult(PermissionsManager.PERMISSION_REQUEST_CODE, new String[] {CAMERA}, refused);
        // The same refusal with rationale false is reported as DontAskAgain. The rationale stays
        // false for the next request too.
        assertEquals("AndroidNative_Manager.Result_Request_Permission(DontAskAgain)", lastUnityMessage());

        // Empty arrays, which Android passes when the request is interrupted, are expected to be
        // reported as DontAskAgain as well.
        requestPermission().onRequestPermissionsResult(PermissionsManager.PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        assertEquals("AndroidNative_Manager.Result_Request_Permission(DontAskAgain)", lastUnityMessage());
    }
}
