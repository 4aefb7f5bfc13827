/*
 * Robolectric tests for the activity that the launcher entry opens, which gates entry to
 * UnityPlayerActivity behind a policy dialog. Each test builds that activity, then checks the
 * latest AlertDialog, the "PlayerPrefs" preferences file and the next intent the activity started.
 * The boolean "PrivacyAccepted" is the shared state between launches. Agreeing writes true and
 * starts Unity. Refusing or backing out leaves the key absent, so the next launch asks again. A
 * stored true skips the dialog entirely.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts the app from its launcher entry, as the home screen would, with undeclared
 * activity targets failing.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest
{
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).checkActivities(true);
    }

    private Activity launch() throws Exception {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The class is taken from the launcher intent's component instead of being named, so the
        // tests follow whatever the manifest marks as the launcher.
        Class<? extends Activity> gate = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and making the activity visible, so a dialog shown
        // during any of those steps already exists when the method returns.
        return Robolectric.buildActivity(gate, launcher).setup().get();
    }

    private SharedPreferences playerPrefs() {
        // This name and mode must match what the gate writes; otherwise reads see an empty file
        // and the default false.
        return application.getSharedPreferences("PlayerPrefs", Activity.MODE_PRIVATE);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs posted main-looper work, so the preference write, start and finish caused by
        // the click are applied before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEnteredUnity(Activity gate) {
        // This pops the started-intent queue and returns null when nothing was started.
        Intent started = shadowOf(gate).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void firstStartShowsPolicyDialog() throws Exception {
        Activity gate = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertTrue(dialog.isShowing());
        // Title, policy text and button labels are compared as exact strings, so changing the
        // dialog copy means updating these assertions.
        assertEquals("隐私协议", shadowOf(dialog).getTitle().toString());
        String policy = shadowOf(dialog).getMessage().toString();
        assertTrue(policy.contains("一、如何收集和使用您的个人信息"));
        assertTrue(policy.endsWith("客服邮箱：support@studio.example"));
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void agreeStoresChoiceAndEntersUnity() throws Exception {
        Activity gate = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        assertTrue(playerPrefs().getBoolean("PrivacyAccepted", false));
        assertEnteredUnity(gate);
    }

    @Test
    public void refuseAndBackStoreNothingAndAskAgain() throws Exception {
        Activity gate = launch();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        click(refused, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(gate.isFinishing());
        // contains() checks that the key is absent, not merely false, so refusing must not write
        // any value.
        assertFalse(playerPrefs().contains("PrivacyAccepted"));
        assertNull(shadowOf(gate).getNextStartedActivity());

        Activity again = launch();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A distinct instance shows the second launch built a fresh dialog.
        assertNotSame(refused, asked);
        assertTrue(asked.isShowing());

        asked.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(asked.isShowing());
        assertFalse(playerPrefs().contains("PrivacyAccepted"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void storedChoiceSkipsDialogAndEntersUnity() throws Exception {
        // commit() writes synchronously, so the value is stored before the gate reads it on
        // launch.
        playerPrefs().edit().putBoolean("PrivacyAccepted", true).commit();
        Activity gate = launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEnteredUnity(gate);
    }
}
