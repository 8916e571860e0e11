/*
 * Runs the main screen of a quadratic equation solver. Three input fields feed solve(), which
 * computes the discriminant and two real or complex roots and shows them rounded to the stored
 * precision. A shared-preferences listener re-applies night mode, re-solves when precision changes
 * and swaps the focus handlers. With forGooglePlay set, Firebase Remote Config decides whether the
 * AdMob banner loads and whether an update dialog appears, and analytics events are logged on user
 * actions. The coefficients from the last accepted input stay in fields, so the steps screen gets
 * them as intent extras.
 */
package com.fenvotro.quadraticequationsolver

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

import kotlin.math.abs
import kotlin.math.sqrt

@Suppress("PrivatePropertyName")
class MainActivity : AppCompatActivity() {

    /**
     * Held in the companion, so the time of the last Back press is shared by every instance of
     * this activity and survives recreation on rotation.
     */
    companion object {
        private var back_pressed: Long = 0
    }

    /**
     * Created lazily by firebaseLogEvent on its first use, so it stays null when forGooglePlay is
     * false.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private lateinit var df: DecimalFormat
    private lateinit var sharedPref: SharedPreferences
    private lateinit var sharedPrefListener: OnSharedPreferenceChangeListener

    /**
     * Rebuilt by solve() on every call as "###." plus one '#' per decimal place, so its starting
     * value is only a placeholder until then.
     */
    private var decimalString:String ="###."

    /**
     * The last coefficients that parsed with a non-zero a; solve() and onStepsClick read these
     * rather than the raw field text.
     */
    private var coefficientA:Double = 0.0
    private var coefficientB:Double = 0.0
    private var coefficientC:Double = 0.0

    private var scale: Int = 0

    private lateinit var tvDiscriminant: TextView
    private lateinit var tvRoot1: TextView
    private lateinit var tvRoot2: TextView

    private lateinit var tvA: EditText
    private lateinit var tvB: EditText
    private lateinit var tvC: EditText

    private lateinit var steps: Button

    // Google Play build: Firebase and update check instead of showing ads directly
    private val forGooglePlay = true

    /**
     * Returns -1 when the package lookup fails; checkUpdate also uses this value as the default
     * for latest_app_version.
     */
    private fun getCurrentVersionCode(): Int{
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        // SharedPreferences holds its listeners weakly, so this field keeps the lambda alive for
        // as long as the activity exists.
        sharedPrefListener = OnSharedPreferenceChangeListener{ sharedPreferences, key ->
            if (key == "background") {
                setBackground(sharedPreferences)
            }
            if (key == "precision") {
                solve()
            }
            if (key == "focus") {
                setFocus()
            }
        }

        // Registering the same listener again in onResume does not add a second callback, so each
        // change fires it once.
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)

        // Apply the background chosen in the settings
        setBackground(sharedPref)

        // setBackground runs before this line, so the night mode is already chosen when the layout
        // is inflated.
        setContentView(R.layout.activity_main)

        val equation: TextView = findViewById(R.id.textFormula)
        equation.text = Html.fromHtml(getString(R.string.formula))

		tvA = findViewById(R.id.editA)
		tvB = findViewById(R.id.editB)
		tvC = findViewById(R.id.editC)
		tvDiscriminant = findViewById(R.id.valueOfDiscriminant)

		tvRoot1 = findViewById(R.id.valueOfRoots1)
		tvRoot2 = findViewById(R.id.valueOfRoots2)

        val x2: TextView = findViewById(R.id.textA)
        x2.text = Html.fromHtml(getString(R.string.x2))

        val x: TextView = findViewById(R.id.textB)
        x.text = Html.fromHtml(getString(R.string.x))

		steps = findViewById(R.id.buttonSteps)

        setFocus()

        tvA.addTextChangedListener(CustomTextWatcher(tvA))
        tvB.addTextChangedListener(CustomTextWatcher(tvB))
        tvC.addTextChangedListener(CustomTextWatcher(tvC))

        //Connect to Google Firebase, check for new Version & and display AdMob Ads

        if (forGooglePlay) {
            loadFirebase()

            // The dialog's Ignore button sets this flag to false, which stops the update check on
            // later launches.
            if (sharedPref.getBoolean("update_switch", true)) {
                checkUpdate()
            }
        } else{
            displayAds()
        }

        // Fills the result views from whatever the fields hold when the layout is created; if a
        // field doesn't parse or a is 0, only a toast appears.
        solve()
}

    // Google Firebase
    fun firebaseLogEvent(event: String, param: Bundle?) {

        // When forGooglePlay is false this method logs nothing and never creates the analytics
        // instance.
        if (forGooglePlay) {

            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics!!.logEvent(event,param)
            } else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics!!.logEvent(event,param)
            }
        }
    }

	// Set background to Light or Dark
    private fun setBackground (prefs: SharedPreferences) {

        // From Android Q on, a missing value falls back to the system-default label, so night mode
        // follows the system.
        var back = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            prefs.getString("background", getString(R.string.system_default))
        } else {
            // Below Q the literal "getString" is only a marker meaning no value was stored; it
            // never matches a real option.
            prefs.getString("background", "getString")
        }

        // No stored value below Android Q: store Light as the default
        if (back == "getString") {
            val edit = prefs.edit()
            edit.putString("background", getString(R.string.light))
            edit.apply()
            // The value is re-read after apply(), which updates the in-memory preferences right
            // away, so back becomes the Light label.
            back = prefs.getString("background", getString(R.string.light))
        }

        // Any string other than the Light or Dark labels, including the system-default one,
        // selects MODE_NIGHT_FOLLOW_SYSTEM.
        if (back == getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (back == getString(R.string.dark)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

	// Let to select all in EditText or set cursor to the end (in settings)
    private fun setFocus(){

        // With no stored value the default is select-all, and that option is handled by clearing
        // the listeners in the else branch.
        val focus = sharedPref.getString("focus", getString(R.string.focus_select_all))

        // Each listener moves the cursor to the end only when its field gains focus; losing focus
        // leaves the selection as it is.
        if (focus == getString(R.string.focus_on_end)) {
            tvA.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    tvA.setSelection(tvA.text.length)
                }
            }
            tvB.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    tvB.setSelection(tvB.text.length)
                }
            }
            tvC.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    tvC.setSelection(tvC.text.length)
                }
            }
        } else {
            tvA.onFocusChangeListener = null
            tvB.onFocusChangeListener = null
            tvC.onFocusChangeListener = null
        }
    }

    // Check for the New Version on Google Play Markt
    private fun checkUpdate() {

        val mFirebaseRemoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

        // 604800 seconds is seven days; this call and loadFirebase configure the same
        // Firebase.remoteConfig instance.
        Firebase.remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                minimumFetchIntervalInSeconds = 604800
            })

        val firebaseDefaultMap: MutableMap<String, Any> = HashMap()
        // When nothing has been fetched, the default latest version equals the installed one, so
        // checkForUpdate finds no newer version and shows no dialog.
        firebaseDefaultMap["latest_app_version"] = getCurrentVersionCode()
        mFirebaseRemoteConfig.setDefaultsAsync(firebaseDefaultMap)

        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {

                    mFirebaseRemoteConfig.activate()
                    checkForUpdate(mFirebaseRemoteConfig)
                }
            }
    }

    private fun checkForUpdate(mFirebaseRemoteConfig: FirebaseRemoteConfig) {

        // The value is read as a double and truncated, so a remote value of 12.0 compares as 12.
        val latestAppVersion = mFirebaseRemoteConfig.getDouble("latest_app_version").toInt()
        // Only a strictly greater remote version code opens the dialog; an equal or lower one does
        // nothing.
        if (latestAppVersion > getCurrentVersionCode()) {

            val builder = AlertDialog.Builder(this)
                builder
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update) { _, _ ->
                    val param = Bundle()

                    try{
                        // The market: URI opens the store app; when no activity can handle it, the
                        // https store page is opened instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvotro.quadraticequationsolver")))
                    } catch (e: ActivityNotFoundException){
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.quadraticequationsolver")))
                    }

                        param.putInt("old_version", getCurrentVersionCode())
                        param.putInt("new_version", latestAppVersion)

                    // The update_yes event is logged after the store has been launched, carrying
                    // both version codes.
                    firebaseLogEvent("update_yes", param)
                }
                .setNegativeButton(R.string.later) { _, _ ->
                }
            .setNeutralButton(R.string.ignore) { _, _->
                val edit = sharedPref.edit()
                // The Later button does nothing, so the dialog comes back on the next launch; only
                // this button writes the flag that suppresses it.
                edit.putBoolean("update_switch", false)
                edit.apply()

                val param = Bundle()

                param.putInt("old_version", getCurrentVersionCode())
                param.putInt("new_version", latestAppVersion)
                param.putBoolean("update_switch", false)

                firebaseLogEvent("update_ignore", param)
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    private fun loadFirebase() {

        val mFirebaseRemoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

        Firebase.remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                // 86400 seconds is one day, the minimum interval between fetches of the ad
                // setting.
                minimumFetchIntervalInSeconds = 86400
            })

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {

                    mFirebaseRemoteConfig.activate()
                    // String.toBoolean is true only for "true" in any letter case, so any other
                    // remote value or a failed parse leaves the banner hidden.
                    val displayAds = mFirebaseRemoteConfig.getString("admob_banner_ads_enabled").toBoolean()

                    if (displayAds) {
                        displayAds()
                    }

                    val param = Bundle()

                    param.putBoolean("display_ads", displayAds)

                    // Logged after every successful fetch, whether or not ads are shown; a failed
                    // fetch logs nothing and shows no ads.
                    firebaseLogEvent("display_ads", param)
                }
            }
    }

    // Display the AdMob banner
    private fun displayAds() {

        // Starts the Mobile Ads SDK before the banner request; the empty callback ignores the
        // initialization status.
        MobileAds.initialize(this) {}

        val adView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    // ActionBar & Settings
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {

                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.action_solve -> {
                solve()
            }
        }
        // Returns true for every item, including ones not listed in the when.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

	// Solve equation on button click
    fun onSolveClick(@Suppress("UNUSED_PARAMETER") view: View) {

        solve()
    }

    /**
     * Reads the precision, validates and stores the coefficients, then writes the discriminant and
     * both roots. It is called from clicks, the menu, onCreate, state restore and precision
     * changes.
     */
    private fun solve() {
        val param = Bundle()

        param.putString("solve", "solve")
        firebaseLogEvent("solve", param)

        val decPlacesInString = sharedPref.getString("precision", "2")
        // The preference string is parsed as an int; the default "2" gives two decimal places.
        scale = decPlacesInString!!.toInt()

        // Reset before appending so repeated calls don't pile up '#' characters; precision 2
        // yields "###.##", which shows at most two fraction digits and drops trailing zeros.
        decimalString = "###."
        for (i in 0 until scale) {
            decimalString+="#"
        }

        df = DecimalFormat(decimalString)

        try {

            // Parsed first and stored together, so a field that doesn't parse, or a = 0, keeps
            // all three previous coefficients and the results shown for them.
            val a = tvA.text.toString().toDouble()
            val b = tvB.text.toString().toDouble()
            val c = tvC.text.toString().toDouble()

            // With a = 0 the equation isn't quadratic and the roots would divide by zero.
            if (a == 0.0) {
                Toast.makeText(this, R.string.toast_a_zero, Toast.LENGTH_SHORT).show()
                return
            }

            coefficientA = a
            coefficientB = b
            coefficientC = c

        } catch (e: NumberFormatException) {
            Toast.makeText(this,R.string.toast_exception, Toast.LENGTH_SHORT).show()
            return
        }

        // Find a Discriminant of quadratic equation
        val discriminant = coefficientB * coefficientB - 4.0 * coefficientA * coefficientC

        // The discriminant goes through df only, without the BigDecimal rounding used for the
        // roots.
        tvDiscriminant.text = df.format(discriminant).toString()

        // Find roots (each of 2 cases)
        if (discriminant >= 0) {
            // Example: a=1, b=-3, c=2 gives discriminant 9-8=1, x1=(3-1)/2=1 and x2=(3+1)/2=2. A
            // zero discriminant yields two equal roots.
            val x1 = (-coefficientB - sqrt(discriminant)) / (2.0 * coefficientA)
            val x2 = (-coefficientB + sqrt(discriminant)) / (2.0 * coefficientA)

			// Each root is rounded HALF_UP to scale places with BigDecimal before formatting, so
			// with scale 2 the value 1/3 displays as 0.33.
			tvRoot1.text = Html.fromHtml(("<i>x<sub><small>1</small></sub></i> = " + df.format(BigDecimal(x1).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString()))
            tvRoot2.text = Html.fromHtml(("<i>x<sub><small>2</small></sub></i> = " + df.format(BigDecimal(x2).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString()))
        } else {
            // Both roots share the same real and imaginary magnitudes, so the four values come in
            // two identical pairs; only the sign shown before i differs.
            val realPart1 = -coefficientB / (2.0 * coefficientA)
            val imagPart1 = sqrt(abs(discriminant)) / (2.0 * coefficientA)
            val realPart2 = -coefficientB / (2.0 * coefficientA)
            val imagPart2 = sqrt(abs(discriminant)) / (2.0 * coefficientA)

			// With a>0, imagPart is non-negative, so x1 gets minus and x2 plus: a=1, b=2, c=5
			// gives -1 - i·2 and -1 + i·2. With a<0 the part is negative and the signs swap, but
			// abs() keeps the printed magnitude positive.
			if (imagPart1>=0) {
				tvRoot1.text = Html.fromHtml(("<i>x<sub><small>1</small></sub></i> = " + df.format(BigDecimal(realPart1).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString() + " - <i>i</i>&middot;" + df.format(abs(BigDecimal(imagPart1).setScale(scale, RoundingMode.HALF_UP).toDouble()))))
			} else {
				tvRoot1.text = Html.fromHtml(("<i>x<sub><small>1</small></sub></i> = " + df.format(BigDecimal(realPart1).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString() + " + <i>i</i>&middot;" + df.format(abs(BigDecimal(imagPart1).setScale(scale, RoundingMode.HALF_UP).toDouble()))))
			}

			if (imagPart2>=0) {
				tvRoot2.text = Html.fromHtml(("<i>x<sub><small>2</small></sub></i> = " + df.format(BigDecimal(realPart2).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString() + " + <i>i</i>&middot;" + df.format(abs(BigDecimal(imagPart2).setScale(scale, RoundingMode.HALF_UP).toDouble()))))
			} else {
				tvRoot2.text = Html.fromHtml(("<i>x<sub><small>2</small></sub></i> = " + df.format(BigDecimal(realPart2).setScale(scale, RoundingMode.HALF_UP).toDouble()).toString() + " - <i>i</i>&middot;" + df.format(abs(BigDecimal(imagPart2).setScale(scale, RoundingMode.HALF_UP).toDouble()))))
			}

        }

		// Set button "steps" enabled
        steps.isEnabled = true
        // Reached only after a successful solve, so the steps button is enabled only once valid
        // coefficients have been stored.
        steps.setBackgroundColor(resources.getColor(R.color.colorAccent))
    }

	// New screen with calculation steps
    fun onStepsClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Solving first means the extras carry the coefficients now in the fields, or the previous
        // ones if a field doesn't parse or a is 0.
        solve()

        val param = Bundle()

        param.putString("steps", "steps")
        firebaseLogEvent("steps", param)

        val intent = Intent(this, StepsActivity::class.java)
        // The extras come from the stored fields, the values solve() last accepted, not the raw
        // text of the inputs.
        intent.putExtra("a", coefficientA)
        intent.putExtra("b", coefficientB)
        intent.putExtra("c", coefficientC)
        startActivity(intent)
    }

	// Try to launch Cubic Equation Solver (if not installed - to Google play)
    fun onLaunchClick(@Suppress("UNUSED_PARAMETER") view: View) {

        val param = Bundle()

        param.putString("launch_cubic", "launch_cubic")
        firebaseLogEvent("launch_cubic", param)

        // Returns null when the cubic solver is not installed, and the code then falls back to its
        // store page.
        val intentApp = packageManager.getLaunchIntentForPackage("com.fenvotro.cubicequationsolver")

            if (intentApp != null) {
                startActivity(intentApp)
            } else {
                try{
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvotro.cubicequationsolver")))
                } catch (e: ActivityNotFoundException){
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.cubicequationsolver")))
                }
            }
    }

	// Press Back twice to exit
    override fun onBackPressed() {
        // A second press within 2000 ms of the stored time exits; otherwise a toast appears and
        // the time is reset, so three slow presses never exit.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, R.string.back_pressed, Toast.LENGTH_SHORT).show()
            back_pressed = System.currentTimeMillis()
        }
    }

	// Save and restore the input on rotation
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keyed by field name; onRestoreInstanceState reads the same keys back.
        outState.putString("tvA", tvA.text.toString())
        outState.putString("tvB", tvB.text.toString())
        outState.putString("tvC", tvC.text.toString())
        // Records whether a solve had succeeded, so restoring state re-solves only in that case.
        outState.putBoolean("steps", steps.isEnabled)
    }

    override fun onResume() {
	    // The listener is never unregistered in this class, so this repeat registration has no
	    // further effect while it is registered.
	    sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
	    super.onResume()
    }

    /**
     * Runs after onCreate, so setText here fires the text watchers and replaces the inputs that
     * solve() read in onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        tvA.setText(savedInstanceState.getString("tvA"))
        tvB.setText(savedInstanceState.getString("tvB"))
        tvC.setText(savedInstanceState.getString("tvC"))

        if (savedInstanceState.getBoolean("steps")) {

            val decPlacesInString = sharedPref.getString("precision", "2")
            scale = decPlacesInString!!.toInt()

            for (i in 0 until scale) {
                decimalString+="#"
            }

            df = DecimalFormat(decimalString)

            // solve() rebuilds the format pattern and df from the precision, so the results match
            // the restored inputs.
            solve()
        }
    }

	// Algorithm for not writing "00, 003, 000, 005, etc"
    private inner class CustomTextWatcher(private val mEditText: EditText) : TextWatcher {

        /**
         * Only onTextChanged acts; the two other callbacks must exist for the TextWatcher
         * interface.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
            after: Int) {}

        //run while user writing
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Whole text is "00": replace it with a single zero
            if (Regex("^00").matches(mEditText.text.toString())) {

                // setText fires this watcher again with "0", which doesn't match, so the call does
                // not recurse further. The cursor is then moved past the zero.
                mEditText.setText("0")
                mEditText.setSelection(mEditText.text.length)
            }
        }

        override fun afterTextChanged(s: Editable) {}
	}
}
