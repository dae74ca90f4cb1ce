/*
 * One real AudioService is created and bound before any screen is built, so every screen that
 * binds gets that same instance. The launcher's rows are then clicked in order, and each activity
 * they start is built from its intent by reflection. After each step, settle delivers queued
 * service starts and drains the loopers, and show prints and pictures the result. Only the first
 * screen also gets a track tap.
 */
package com.mivorio.dev614192.app765048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the host would (not a test; surefire's default patterns skip it):
 * mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 * Opens the launcher, then each screen from it; plays the system's part by delivering the
 * services the screens start and binding the real AudioService; prints what each screen shows
 * and saves a picture of each under target/app-run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This service receives the screens' binds and the start intents addressed to AudioService, so
     * playback state stays in one instance.
     */
    private AudioService audioService;

    @Test
    public void start() throws Exception {
        // Every sound is a 500 ms clip to the stand-in media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // From here on, any bindService call for this component receives this binder, so it has to
        // be registered before the screens are built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent("com.mivorio.dev614192.app765048.audio.action.START")));

        // setup runs the activity through create, start and resume and makes it visible, so its
        // views are laid out before printing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        show("launcher", main);
        ListView list = main.findViewById(R.id.screen_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            // Each click is expected to start one activity, taken from the front of the
            // started-activity queue.
            Intent intent = shadowOf(main).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            show(cls.getSimpleName(), screen);
            if (i == 0) {
                // Tap the first track: the screen has the bound service play it.
                RecyclerView tracks = screen.findViewById(R.id.recycler);
                // With nothing scrolled, child 0 is the track at position 0, and performClick
                // reaches TrackViewHolder.onClick and the screen's TrackClickListener.
                tracks.getChildAt(0).performClick();
                settle();
                show(cls.getSimpleName() + "-playing", screen);
            }
        }
    }

    /** Runs the services the screens started and lets every looper finish its work. */
    private void settle() {
        // The rounds are capped at 20 so work that keeps scheduling more work cannot run forever;
        // for example, round 1 delivers a start intent, round 2 runs the messages it posted, and
        // round 3 finds nothing and returns.
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                any = true;
                System.out.println("  (service) " + started.getComponent().getShortClassName() + " " + started.getAction());
                if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                    // The flags are 0 and the start id is 1, as for a first start.
                    audioService.onStartCommand(started, 0, 1);
                } else {
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                        // Services other than AudioService get a fresh instance for each intent,
                        // created and then started.
                        Robolectric.buildService(cls, started).create().startCommand(0, 1);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    any = true;
                    shadowOf(looper).idle();
                }
            }
            // The main looper is idled once more, so messages posted while other loopers ran are
            // handled in this round.
            ShadowLooper.idleMainLooper();
            if (!any) {
                return;
            }
        }
    }

    private void show(String name, Activity activity) throws Exception {
        System.out.println("=== " + name + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor, "  ");
        // The bitmap takes the decor view's laid-out size, so the picture shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/app-run");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }

    private void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only text views with text and image views with a content description are printed;
        // children keep the same indent, so the listing is flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
