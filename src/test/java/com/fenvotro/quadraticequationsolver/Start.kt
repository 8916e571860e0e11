package com.fenvotro.quadraticequationsolver

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

/** Starts the package's launcher activity with its launch intent, as Android's launcher does. */
fun launchFromLauncher(): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The start command of the README: launches the app as the launcher does and prints the main screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launchFromLauncher().get()
        for (id in listOf(R.id.textFormula, R.id.editA, R.id.textA, R.id.editB, R.id.textB, R.id.editC,
                R.id.valueOfDiscriminant, R.id.valueOfRoots1, R.id.valueOfRoots2, R.id.adView)) {
            println(activity.resources.getResourceEntryName(id) + ": " + activity.findViewById<TextView>(id).text)
        }
        ShadowDialog.getLatestDialog()?.let { println("dialog: " + it.findViewById<TextView>(android.R.id.message).text) }
    }
}
