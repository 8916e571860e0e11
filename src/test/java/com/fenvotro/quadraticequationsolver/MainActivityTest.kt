/*
 * Drives the quadratic-solver app through Robolectric and checks its screens, the steps and
 * settings screens it opens, and its remote-value behaviour. Every test starts the app through
 * launch, which can first write Remote Config values to a temporary file and point the system
 * property "firebase.remoteconfig.file" at it, so the app's fetch reads them. The After hook
 * clears that property, so a test that passes no values gets a failed fetch. The extension helpers
 * type the coefficients, tap buttons by their string resource and read the discriminant and root
 * fields.
 */
package com.fenvotro.quadraticequationsolver

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The application of the current test. Tests read its strings and packageManager, register
     * activities on it, and read its default preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearRemoteValues() {
        System.clearProperty("firebase.remoteconfig.file")
    }

    /** Starts the launcher activity of the package, with the Remote Config values file when given. */
    private fun launch(remoteValues: String? = null): ActivityController<Activity> {
        if (remoteValues != null) {
            val file = folder.newFile()
            file.writeText(remoteValues)
            System.setProperty("firebase.remoteconfig.file", file.path)
        }
        return launchFromLauncher()
    }

    /**
     * Runs the tasks posted to the main looper. Dialog button clicks are followed by this before
     * their results are checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.type(a: String, b: String, c: String) {
        findViewById<EditText>(R.id.editA).setText(a)
        findViewById<EditText>(R.id.editB).setText(b)
        findViewById<EditText>(R.id.editC).setText(c)
    }

    /**
     * findViewsWithText matches text as a case-insensitive substring, so a longer or differently
     * cased label could also be found. The filter keeps only a Button whose text equals the label,
     * and single fails unless exactly one is left.
     */
    private fun Activity.tap(label: Int) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, getString(label), View.FIND_VIEWS_WITH_TEXT)
        found.single { it is Button && it.text == getString(label) }.performClick()
    }

    private fun Activity.results() = listOf(text(R.id.valueOfDiscriminant), text(R.id.valueOfRoots1), text(R.id.valueOfRoots2))

    @Test
    fun solveGivesDiscriminantAndRoots() {
        val activity = launch().get()
        // The screen starts with discriminant 1 and roots 1 and 2; fieldThatDoesNotParseShowsToast
        // expects these same values after each rejected input.
        assertEquals(listOf("1", "x1 = 1", "x2 = 2"), activity.results())

        activity.type("1", "0", "-2")
        activity.tap(R.string.solve)
        // a=1, b=0, c=-2 gives D = 0 - 4·1·(-2) = 8, and the roots ±√8/2 = ±1.414… show as ±1.41
        // at the default precision.
        assertEquals(listOf("8", "x1 = -1.41", "x2 = 1.41"), activity.results())

        activity.type("1", "2", "5")
        // Solving also works from the menu item, not only from the button. Here D = 4 - 20 = -16,
        // and the roots are (-2 ± 4i)/2 = -1 ± 2i.
        shadowOf(activity).clickMenuItem(R.id.action_solve)
        assertEquals(listOf("-16", "x1 = -1 - i·2", "x2 = -1 + i·2"), activity.results())

        activity.type("-1", "2", "-5")
        activity.tap(R.string.solve)
        // With a=-1 the divisor 2a is negative, so (-2 ± 4i)/(-2) puts 1 + i·2 first. The order of
        // the roots flips compared with the a=1 case.
        assertEquals(listOf("-16", "x1 = 1 + i·2", "x2 = 1 - i·2"), activity.results())
    }

    @Test
    fun fieldThatDoesNotParseShowsToast() {
        val activity = launch().get()
        activity.type("", "1", "1")
        activity.tap(R.string.solve)
        assertEquals(app.getString(R.string.toast_exception), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1", "x1 = 1", "x2 = 2"), activity.results())

        // a=0 is rejected with its own toast, separate from the parse error, and the shown results
        // stay unchanged.
        activity.type("0", "2", "1")
        activity.tap(R.string.solve)
        assertEquals(app.getString(R.string.toast_a_zero), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1", "x1 = 1", "x2 = 2"), activity.results())
    }

    @Test
    fun stepsShowWorkedSolution() {
        val main = launch().get()
        main.type("1", "2", "5")
        main.tap(R.string.steps)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StepsActivity::class.java.name, intent.component!!.className)
        val complex = Robolectric.buildActivity(StepsActivity::class.java, intent).setup().get()
        val text = complex.text(R.id.textSteps)
        // The exponent shows as a plain digit, so "22" is 2 squared: D = 4 - 20 = -16.
        assertTrue(text, text.contains("D = b2 - 4·a·c = 22 - 4·1·5 = -16"))
        assertTrue(text, text.endsWith("x1 = -1 - i·2\nx2 = -1 + i·2"))

        // putExtra overwrites the a, b and c extras on the same intent. Coefficients 1, -3, 2 give
        // D = 9 - 8 = 1 and roots 1 and 2.
        val real = Robolectric.buildActivity(StepsActivity::class.java,
            intent.putExtra("a", 1.0).putExtra("b", -3.0).putExtra("c", 2.0)).setup().get()
        assertTrue(real.text(R.id.textSteps).endsWith("x1 = 1\nx2 = 2"))
        shadowOf(real).clickMenuItem(android.R.id.home)
        assertTrue(real.isFinishing)
    }

    @Test
    fun settingsReachTheMainScreen() {
        // Settings alone, as restored after the process was killed, still apply the background after a collection.
        val restored = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A WeakReference to an object nothing else holds is cleared by a garbage collection. The
        // loop keeps calling System.gc until one has run.
        val collected = WeakReference(Any())
        while (collected.get() != null) System.gc()
        (restored.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment)
            .findPreference<ListPreference>("background")!!.value = app.getString(R.string.light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        val main = launch().get()
        main.type("1", "0", "-2")
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        val screen = fragment.preferenceScreen
        // The settings screen holds these four preferences, in this order.
        assertEquals(listOf("background", "precision", "focus", "update_switch"),
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })

        // The main activity is still alive, so changing precision here reformats its roots at
        // once: -1.414 with three decimals.
        fragment.findPreference<ListPreference>("precision")!!.value = "3"
        assertEquals("x1 = -1.414", main.text(R.id.valueOfRoots1))

        fragment.findPreference<ListPreference>("background")!!.value = app.getString(R.string.dark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // With the end-focus option set, focusing a field puts the cursor after its last
        // character, so both selection ends equal the text length.
        fragment.findPreference<ListPreference>("focus")!!.value = app.getString(R.string.focus_on_end)
        val field = main.findViewById<EditText>(R.id.editB)
        field.requestFocus()
        assertEquals(field.text.length, field.selectionStart)
        assertEquals(field.text.length, field.selectionEnd)

        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun newerVersionOffersUpdate() {
        // With latest_app_version 53 the update dialog appears. With 52 (see
        // noDialogOrBannerWhenNotNewerOrNotEnabled) it does not.
        val activity = launch("latest_app_version=53\n").get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("market://details?id=com.fenvotro.quadraticequationsolver"),
            shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun updateOpensWebPageWithoutStoreApp() {
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        val activity = launch("latest_app_version=53\n").get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.quadraticequationsolver"),
            shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun ignoreTurnsUpdateCheckOff() {
        launch("latest_app_version=53\n")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button stores update_switch as false and closes the dialog. getBoolean
        // defaults to true, so the assertion only passes if false was written.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("update_switch", true))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bannerLoadsWhenEnabled() {
        val activity = launch("admob_banner_ads_enabled=true\n").get()
        // The text "Ad" is set by AdView.loadAd, so it shows that a load request was made.
        assertEquals("Ad", activity.findViewById<AdView>(R.id.adView).text.toString())
    }

    @Test
    fun noDialogOrBannerWhenNotNewerOrNotEnabled() {
        // The value "yes" is not taken as enabling the banner, so the AdView stays empty.
        val activity = launch("latest_app_version=52\nadmob_banner_ads_enabled=yes\n").get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("", activity.findViewById<AdView>(R.id.adView).text.toString())
    }

    @Test
    fun failedFetchShowsNothing() {
        val activity = launch().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("", activity.findViewById<AdView>(R.id.adView).text.toString())
    }

    @Test
    fun cubicSolverStartsWhenInstalledElseStorePage() {
        val activity = launch().get()
        // No cubic-solver package is installed yet, so the market link is opened. After its
        // launcher activity is registered, the next tap starts that component directly.
        activity.tap(R.string.cubic)
        assertEquals(Uri.parse("market://details?id=com.fenvotro.cubicequationsolver"),
            shadowOf(activity).nextStartedActivity.data)

        val cubic = ComponentName("com.fenvotro.cubicequationsolver", "com.fenvotro.cubicequationsolver.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(cubic)
        shadowOf(app.packageManager).addIntentFilterForActivity(cubic,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.tap(R.string.cubic)
        assertEquals(cubic, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun secondBackWithinTwoSecondsExits() {
        val activity = launch().get()
        // The first back press only shows a toast. Both presses happen right away, well within the
        // two-second window.
        activity.onBackPressed()
        assertEquals(app.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationKeepsFieldsAndResults() {
        val controller = launch()
        controller.get().type("1", "2", "5")
        controller.get().tap(R.string.solve)
        val results = controller.get().results()
        // configurationChange recreates the activity. The new instance must restore the typed
        // fields and the computed results.
        controller.configurationChange(android.content.res.Configuration(app.resources.configuration).apply {
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE })
        val rotated = controller.get()
        assertEquals(listOf("1", "2", "5"), listOf(rotated.text(R.id.editA), rotated.text(R.id.editB), rotated.text(R.id.editC)))
        assertEquals(results, rotated.results())
    }

    @Test
    fun doubleZeroBecomesZero() {
        val field = launch().get().findViewById<EditText>(R.id.editA)
        // Typing "00" into a coefficient field is reduced to "0" as the text is set.
        field.setText("00")
        assertEquals("0", field.text.toString())
    }
}
