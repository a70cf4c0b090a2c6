package com.prineren.splitcamera.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, shown from the main menu. The preferences are stored in the default
 * shared preferences, where the rest of the app reads them.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource (R.xml.preferences);
    }
}
