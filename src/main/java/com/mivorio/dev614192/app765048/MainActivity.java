/*
 * Shows the text of each TITLES entry as a list row and, on a tap, starts the activity at the same
 * index in SCREENS. The base onCreate lays out activity_main through the setContentView() hook
 * before the list is looked up.
 */
package com.mivorio.dev614192.app765048;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the three sound screens by their titles and opens the one tapped. It is the
 * parent that R.array.activity_000_classes names, so the screens' Up comes back here.
 */
public class MainActivity extends MivorioActivity {

    /**
     * SCREENS and TITLES are parallel arrays: row i shows TITLES[i] and opens SCREENS[i], so both
     * must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = { Audio279776.class, Audio279783.class, Audio279786.class };
    private static final int[] TITLES = { R.string.Audio279776_activity_title,
            R.string.Audio279783_activity_title, R.string.Audio279786_activity_title };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView() and sets up the toolbar, so screen_list can be
        // found only after this call.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.launcher_title);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.launcher_row, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tapped row's index; for example, row 1 opens Audio279783.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
