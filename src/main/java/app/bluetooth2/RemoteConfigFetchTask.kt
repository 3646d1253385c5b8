/*
 * Background task that fetches and activates remote config values; it returns without waiting for
 * fetchAndActivate to finish.
 */
package app.bluetooth2

import android.os.AsyncTask

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

open class RemoteConfigFetchTask : AsyncTask<Any, Any, Any?>() {
    private var remoteConfig: FirebaseRemoteConfig? = null

    override fun doInBackground(vararg objects: Any): Any? {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig!!.fetchAndActivate()

        return null
    }
}
