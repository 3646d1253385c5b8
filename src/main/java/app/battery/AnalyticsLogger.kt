/*
 * Sends Firebase Analytics events whose names and parameter keys all come from string resources.
 * The events cover caught exceptions, a Bluetooth device's battery reading, premium button taps,
 * forwarding to the premium page and verified in-app purchases. Each method builds a fresh Bundle
 * and logs exactly one event. The purchase-related methods turn SKU strings into numeric codes
 * through skuToProductCode, and a null device in logBatteryLevel is reported as an exception event
 * instead.
 */
package app.battery

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import app.bluetooth.BatteryDevice
import tk.zalrivan.bluebatt.R

class AnalyticsLogger(private val context: Context){
    /**
     * The analytics instance is obtained once, from the context given to the constructor.
     */
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logException(description: String) {
        val bundle = Bundle()
        bundle.putString(context.getString(R.string.firebase_log_exception_caught_info), description)
        analytics.logEvent(context.getString(R.string.firebase_log_exception_caught), bundle)
    }

    fun logBatteryLevel(device: BatteryDevice?, batteryLevels: IntArray) {
        // A null device logs an exception event with fixed text and returns, so no battery event
        // is sent.
        if (device == null)  {
            logException("Fb batt log fail")
            return
        }

        val bundle = Bundle()
        bundle.putString(context.getString(R.string.firebase_log_bt_device_name), device.getBluetoothDevice().name)

        // Numeric device types map to readable profile names, and any code outside 1 to 6 becomes
        // "Unknown".
        val deviceType: String = when (device.type) {
            1 -> "BLE"
            2 -> "Headset"
            3 -> "A2DP"
            4 -> "Health device"
            5 -> "AirPods"
            6 -> "Hands free"
            else -> "Unknown"
        }
        bundle.putString(context.getString(R.string.firebase_log_bt_device_battery_level),
                when (device.type) {
                    // Type 5 needs at least three levels, read as left, right and case; for
                    // example, [80, 75, 40] gives "L: 80%, R: 75%, C: 40%". Every other type uses
                    // only the first entry, so [55] gives "55%". An empty array throws for any
                    // type.
                    5 -> StringBuilder()
                            .append("L: ").append(batteryLevels[0]).append("%")
                            .append(", R: ").append(batteryLevels[1]).append("%")
                            .append(", C: ").append(batteryLevels[2]).append("%")
                            .toString()
                    else -> StringBuilder()
                            .append(batteryLevels[0])
                            .append('%')
                            .toString()
                })
        bundle.putString(context.getString(R.string.firebase_log_bt_device_profile), deviceType)
        analytics.logEvent(context.getString(R.string.firebase_log_bt_device_battery_level_read), bundle)
    }

    fun logPremiumButtonPressed(skuId: String) {
        val bundle = Bundle()
        val productCode: Int = skuToProductCode(skuId)
        // The product code is stored as an int parameter, not as the SKU string.
        bundle.putInt(context.getString(R.string.firebase_log_premium_button_pressed_product_chosen), productCode)
        analytics.logEvent(context.getString(R.string.firebase_log_premium_button_pressed), bundle)
    }

    fun logForwardedToPremium() {
        val bundle = Bundle()
        // This event carries only its name; the bundle stays empty.
        analytics.logEvent(context.getString(R.string.firebase_log_forwarded_to_premium_page), bundle)
    }

    fun logIapVerified(skuId: String) {
        val bundle = Bundle()
        val productCode: Int = skuToProductCode(skuId)
        bundle.putInt(context.getString(R.string.firebase_log_iap_verified_prod_code), productCode)
        analytics.logEvent(context.getString(R.string.firebase_log_iap_verified), bundle)
    }

    /**
     * SKUs must match exactly. Any other string maps to -1, and that value is still logged by the
     * callers.
     */
    private fun skuToProductCode(sku: String) : Int {
        return when(sku){
            "bluebatt_premium_subs_monthly" ->  1
            "bluebatt_premium_subs_annually" ->  2
            "bluebatt_premium_purchase_forever" ->  3
            else ->  -1
        }
    }

}
