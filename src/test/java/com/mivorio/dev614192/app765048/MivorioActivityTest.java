/*
 * Checks the Up navigation of one screen. Its toolbar must show the screen's title with the
 * home-as-up flag set, and choosing android.R.id.home must start MainActivity and finish the
 * screen.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** Held here: the binder keeps only a weak reference to the service. */
    private AudioService service;

    @Test
    public void upFromAScreenOpensTheLauncher() {
        // The system's part: the screen binds the real AudioService.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Audio279776 screen = Robolectric.buildActivity(Audio279776.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio279776_activity_title), toolbar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display-options mask, so it is tested with a
        // bitwise AND.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // clickMenuItem sends the item through the activity's options-item handling, as the Up
        // arrow would.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Along with starting the launcher, the screen must finish itself.
        assertTrue(screen.isFinishing());
    }
}
