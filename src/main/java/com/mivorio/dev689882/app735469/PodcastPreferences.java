/*
 * Hosts PodcastPreferencesFragment in an activity with an up-enabled toolbar, and offers
 * getPlayMode so other code can read the saved default play mode.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when it
     * is unset; a stored string that names no PlayerType constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlayerType.valueOf(prefs
                    .getString("DEFAULT_PLAY_MODE", result.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        //Initialize Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's toolbar is optional; without it, the theme's own action bar, if there is
        // one, is set up below.
        if (toolbar!=null)
            setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and then still falls through to the superclass, whose result
        // is returned.
        switch (item.getItemId()) {
            case android.R.id.home: // Up button in action bar
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdManager is told on every stop, after the superclass has handled it.
        AdManager.onActivityStop(this);
    }
}
