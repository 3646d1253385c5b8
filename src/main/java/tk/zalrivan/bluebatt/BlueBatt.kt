/*
 * Application class that holds app-wide state shared by screens and background tasks: the
 * database, the current activity, visibility and touch-lock flags, loaded ads and open Bluetooth
 * sockets keyed by device. Most properties have public getters and private setters, with explicit
 * set methods as the way to write them. Fields marked volatile can be written on one thread and
 * read on another without stale values. MultiDex is installed as soon as the base context is
 * attached.
 */
package tk.zalrivan.bluebatt

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.support.multidex.MultiDex
import android.widget.LinearLayout
import android.widget.TextView

import com.applovin.mediation.ads.MaxInterstitialAd
import com.facebook.ads.InterstitialAd
import com.facebook.ads.NativeAd
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

import app.battery.BatteryDatabase
import app.bluetooth.BatteryDevice
import callbacks.BatteryCallback

class BlueBatt : Application() {
    @Volatile
    var retryCount: Int = 0
        private set
    @Volatile
    private var firstLaunch: Boolean = true
    @Volatile
    var database: BatteryDatabase? = null
        private set
    var session: BatteryCallback? = null
        private set
    var isDeviceScreenVisible: Boolean = false
        private set
    var device: BatteryDevice? = null

    @Volatile
    var isTouchLocked: Boolean = false
        private set
    var interstitialAd: InterstitialAd? = null
        private set
    var currentActivity: Activity? = null
        private set
    var pairedDevicesLayout: LinearLayout? = null
        private set
    @Volatile
    private var isAdShowing: Boolean = false
    var isMainScreenVisible: Boolean = false
        private set
    var statusView: TextView? = null
    var maxInterstitialAd: MaxInterstitialAd? = null
        private set
    /**
     * Plain field, not volatile; activities write it from onPause and onResume, and it is read
     * through isActivityVisible.
     */
    private var activityVisible: Boolean = false
    var nativeAd: NativeAd? = null
        private set
    /**
     * Holds at most one socket per device; adding a socket for a device that is already present
     * replaces the old one.
     */
    private val socketMap = HashMap<BluetoothDevice, BluetoothSocket>()

    fun getSocket(device: BluetoothDevice): BluetoothSocket? {
        // Gives null for a device with no stored socket.
        return if (socketMap.containsKey(device)) socketMap[device] else null
    }

    fun setDatabase(database: BatteryDatabase?) {
        this.database = database
    }

    fun setMainScreenVisible(visible: Boolean) {
        isMainScreenVisible = visible
    }

    fun setSession(session: BatteryCallback?) {
        this.session = session
    }

    fun setInterstitialAd(interstitialAd: InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        this.nativeAd = nativeAd
    }

    fun setAdShowing(status: Boolean) {
        this.isAdShowing = status
    }

    fun setActivityVisible(visible: Boolean) {
        this.activityVisible = visible
    }

    fun addSocket(device: BluetoothDevice, socket: BluetoothSocket) {
        socketMap[device] = socket
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded.
        MultiDex.install(this)
    }

    fun isActivityVisible(): Boolean {
        return activityVisible
    }

    fun removeSocket(device: BluetoothDevice) {
        // Removing a device with no stored socket does nothing.
        if (socketMap.containsKey(device)) {
            socketMap.remove(device)
        }
    }

    fun setCurrentActivity(currentActivity: Activity?) {
        this.currentActivity = currentActivity
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    fun setFirstLaunch(firstLaunch: Boolean) {
        this.firstLaunch = firstLaunch
    }

    fun setMaxInterstitialAd(maxInterstitialAd: MaxInterstitialAd?) {
        this.maxInterstitialAd = maxInterstitialAd
    }

    fun setDeviceScreenVisible(visible: Boolean) {
        this.isDeviceScreenVisible = visible
    }

    fun setTouchLocked(locked: Boolean) {
        this.isTouchLocked = locked
    }

    fun setPairedDevicesLayout(pairedDevicesLayout: LinearLayout?) {
        this.pairedDevicesLayout = pairedDevicesLayout
    }

    fun isFirstLaunch(): Boolean {
        return firstLaunch
    }

    override fun onCreate() {
        // Logs and runs the DexBridge hook, then does the normal Application startup in
        // super.onCreate.
        Logger.d("SafeDK|SafeDK: App> Ltk/zalrivan/bluebatt/BlueBatt;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super@BlueBatt.onCreate()
    }
}
