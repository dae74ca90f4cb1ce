/*
 * Checks the launcher against three screens. MainActivity's list must show each screen's title in
 * order, and a click on row i must start screen i. Each started intent is then used to build that
 * screen, whose title must equal the row text. The AudioService binder is registered first so that
 * the screens can bind the service.
 */
package com.mivorio.dev614192.app765048;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Held here: the binder keeps only a weak reference to the service. */
    private AudioService service;

    @Test
    public void launcherListsAndOpensEachScreen() {
        // screens and titles are parallel arrays: entry i of each pairs with row i of the list.
        Class<?>[] screens = { Audio279776.class, Audio279783.class, Audio279786.class };
        int[] titles = { R.string.Audio279776_activity_title, R.string.Audio279783_activity_title,
                R.string.Audio279786_activity_title };
        // The system's part: a screen binding the audio service gets the real service's binder.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.screen_list);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(main.getString(titles[i]), list.getAdapter().getItem(i));
            // performItemClick fires the list's item-click listener, as a tap on row i would.
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            // Robolectric records the start instead of launching it, so the screen is built by
            // hand from this same intent below.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup().get();
            ShadowLooper.idleMainLooper();
            // The screen's title must be the same string the launcher row shows.
            assertEquals(main.getString(titles[i]), screen.getTitle().toString());
        }
    }
}
