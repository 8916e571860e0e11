// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which the registry
// does not serve. The server is replaced by a values file on this machine (java.util.Properties)
// whose path the system property "firebase.remoteconfig.file" gives. Only the members that the
// app calls are here.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.io.FileReader
import java.util.Properties

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor(private val context: Context) {

    companion object {
        const val FILE_PROPERTY = "firebase.remoteconfig.file"
        private var instance: FirebaseRemoteConfig? = null

        /** One instance for the application, as the real one keeps one for the FirebaseApp. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = ActivityThread.currentApplication()
            return instance?.takeIf { it.context === app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var lastFetchMillis: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads the entries (key, value) of a defaultsMap XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val map = HashMap<String, String>()
        val parser = context.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") map[key] = parser.text
                XmlPullParser.END_TAG -> tag = ""
            }
        }
        parser.close()
        return setDefaultsAsync(map)
    }

    /** Fetches the values file, unless the last fetch is younger than the minimum interval, then activates. */
    fun fetchAndActivate(): Task<Boolean> {
        val now = System.currentTimeMillis()
        val last = lastFetchMillis
        if (last == null || now - last >= settings.minimumFetchIntervalInSeconds * 1000) {
            val path = System.getProperty(FILE_PROPERTY)
                ?: return Tasks.forException(IllegalStateException("$FILE_PROPERTY is not set"))
            val values = Properties()
            try {
                FileReader(path).use { values.load(it) }
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            fetched = values.stringPropertyNames().associateWith { values.getProperty(it) }
            lastFetchMillis = now
        }
        return activate()
    }

    /** Makes the last fetched values active; false when there was nothing new to activate. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0
}
