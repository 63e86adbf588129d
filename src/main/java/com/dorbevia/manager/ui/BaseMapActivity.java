/*
 * Base for map screens: on creation it records itself in the static currentActivity and takes the
 * shared DatabaseHelper as its store, and on destruction it closes that store's database.
 */
package com.dorbevia.manager.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevia.manager.render.DatabaseHelper;
import com.dorbevia.manager.render.MindMapStore;
import com.dorbevia.manager.tools.LocaleActivity;

public abstract class BaseMapActivity extends LocaleActivity {
    /**
     * Overwritten by each map activity as it is created, so it holds the most recently created
     * one.
     */
    public static Activity currentActivity = null;
    protected MindMapStore mapStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        mapStore = DatabaseHelper.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapStore != null) {
            mapStore.closeDatabase();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
