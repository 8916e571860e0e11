/*
 * Applies the saved "background" preference as the app-wide night mode and shows a preference
 * screen built from XML. onCreate reads the default shared preferences and sets the night mode
 * before the activity is created. It then keeps a listener that reapplies the mode whenever the
 * "background" key changes, inflates the layout and puts SettingsFragment into the settings
 * container. The toolbar's up arrow acts as a back press.
 */
package com.fenvotro.quadraticequationsolver

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsActivity : AppCompatActivity() {

    // Kept in a field because SharedPreferences holds its listeners only weakly.
    private lateinit var backgroundListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The mode is set before super.onCreate so that the first inflation already uses the
        // chosen light or dark theme.
        setBackground(prefs)
        super.onCreate(savedInstanceState)

        backgroundListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "background") setBackground(sharedPreferences)
        }
        prefs.registerOnSharedPreferenceChangeListener(backgroundListener)

        setContentView(R.layout.activity_settings)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * sets background according to preferences
     */
    private fun setBackground(prefs: SharedPreferences) {
        // A missing key gives the system-default string, and any value that matches neither the
        // light nor the dark string falls through to following the system.
        val back = prefs.getString("background", getString(R.string.system_default))
        when {
            back == getString(R.string.light) ->                AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )
            back == getString(R.string.dark) ->                AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, so no menu item is passed on to the default handling.
        if(item.itemId == android.R.id.home) super.onBackPressed()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
        }
    }
}
