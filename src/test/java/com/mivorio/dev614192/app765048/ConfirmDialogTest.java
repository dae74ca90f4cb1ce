/*
 * Checks the write-settings confirm that one screen raises from its context menu while the
 * write-settings app-op is denied. Clicking OK must start the system's manage-write-settings
 * activity for a result. Clicking Cancel must close the dialog and start nothing. setUp denies the
 * op and registers a real AudioService binder for any screen that binds that service. The shared
 * checker opens the dialog twice through chooseSetAsRingtone, because each button click uses one
 * dialog up.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The write-settings confirm each screen shows before setting a sound: its one listener must tell
 * OK (BUTTON_POSITIVE: open the system's write-settings screen) from Cancel (BUTTON_NEGATIVE: drop it).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService; // the binder holds the service weakly

    @Before
    public void setUp() {
        // The user has not yet let the app change system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The service is created first so that onBind returns the binder of a service that has
        // already run onCreate.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // From here on, Robolectric answers any bindService for this component with this binder,
        // so the screen connects to the real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent("com.mivorio.dev614192.app765048.audio.action.START")));
    }

    @Test
    public void audio279776OkOpensWriteSettingsCancelDoesNot() {
        // The checker takes any Activity class, so another screen can be tested by adding one more
        // line like this one.
        checkWriteSettingsConfirm(Audio279776.class);
    }

    private void checkWriteSettingsConfirm(Class<? extends Activity> screenClass) {
        // setup() takes the screen through create, start, post-create, resume and visible. Idling
        // the main looper then runs whatever the screen posted while starting, before the menu is
        // used.
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        ShadowLooper.idleMainLooper();

        // The OK click below uses this dialog up, so a second dialog is opened further down to
        // test Cancel.
        AlertDialog dialog = chooseSetAsRingtone(screen);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Checking the label ties BUTTON_POSITIVE to the OK text, so swapped button roles fail
        // here.
        assertEquals(app.getString(android.R.string.ok), ok.getText().toString());
        ok.performClick();
        ShadowLooper.idleMainLooper();
        // This call pops the recorded start, which is why the same call after Cancel must return
        // null.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        // The package: URI scopes the settings screen to this app's package name.
        assertEquals("package:com.mivorio.dev614192.app765048", started.intent.getDataString());
        // The screen must start the settings activity with request code 50.
        assertEquals(50, started.requestCode);

        dialog = chooseSetAsRingtone(screen);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(android.R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        ShadowLooper.idleMainLooper();
        // Cancel must dismiss the dialog without queueing any start, since the start from OK was
        // already popped.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** The first track's context-menu entry "Ringtone" (group 1); returns the confirm it shows. */
    private AlertDialog chooseSetAsRingtone(Activity screen) {
        // onContextItemSelected is called directly, without a long press, so the fake item carries
        // only the ids the screen reads.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        ShadowLooper.idleMainLooper();
        // The latest dialog is the confirm that was just raised, and it is a support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message proves that this is the write-settings confirm and not some other
        // dialog the screen shows.
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
