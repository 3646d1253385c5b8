/*
 * Keeps one SQLite helper registered on the application object and runs device, battery-level and
 * connection reads and writes through it. openDatabase with isActivity true registers the helper,
 * and awaitHelper and getWritableDatabase wait until one is registered, so that call must come
 * first or every save and query waits. Each Async variant runs its synchronous twin on a new
 * thread, and the callback runs on that thread. buildContentValues turns maps into ContentValues,
 * and readRows turns cursor rows into maps.
 */
package app.battery

import android.app.Activity
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.bluetooth.BatteryDevice
import tk.zalrivan.bluebatt.BlueBatt
import kotlin.concurrent.thread

/**
 * When isActivity is false, the helper is opened and returned but not registered, so functions
 * that go through awaitHelper never see it.
 */
fun openDatabase(context: Context, isActivity: Boolean): BatteryDatabase {
    if (!isActivity) {
        val openHelper = BatteryDatabase(context)
        val writableDatabase = openHelper.writableDatabase
        openHelper.database = writableDatabase
        return openHelper
    }

    // The context is either a service or an activity of the application
    val blueBatt = try {
        (context as Service).application as BlueBatt
    } catch (e: ClassCastException) {
        (context as Activity).application as BlueBatt
    }
    val openHelper = BatteryDatabase(context)
    val writableDatabase = openHelper.writableDatabase
    openHelper.database = writableDatabase
    openHelper.blueBatt = blueBatt
    // Closes any previously registered helper before replacing it, so only the new one is
    // reachable from the application.
    blueBatt.database?.close()
    blueBatt.setDatabase(openHelper)
    return openHelper
}

fun closeDatabase(
    context: Context,
    openHelper: BatteryDatabase?
) {
    // A non-null helper is only closed, and the application's registered reference is left as it
    // is.
    if (openHelper != null) {
        openHelper.close()
        return
    }

    val blueBatt = try {
        (context as Service).application as BlueBatt
    } catch (e: ClassCastException) {
        (context as Activity).application as BlueBatt
    }
    // Trace: the first null call with isFirstLaunch false keeps the helper and sets the flag true,
    // and a second call then closes it and clears the registration.
    if (blueBatt.isFirstLaunch()) {
        blueBatt.database?.close()
        blueBatt.setDatabase(null)
    }
    blueBatt.setFirstLaunch(true)
}

fun getOpenHelper(context: Context): BatteryDatabase? {
    val blueBatt = try {
        (context as Service).application as BlueBatt
    } catch (e: ClassCastException) {
        (context as Activity).application as BlueBatt
    }
    val openHelper = blueBatt.database
    val database = openHelper?.database
    // Returns null unless the helper exists and its SQLiteDatabase exists and reports open.
    if (openHelper == null || database == null || !database.isOpen) {
        return null
    }
    return blueBatt.database
}

private fun awaitHelper(context: Context): BatteryDatabase {
    val blueBatt = try {
        (context as Service).application as BlueBatt
    } catch (e: ClassCastException) {
        (context as Activity).application as BlueBatt
    }
    // Busy-waits until the application holds a database helper
    while (blueBatt.database == null) {
    }
    return blueBatt.database!!
}

private fun getWritableDatabase(context: Context): SQLiteDatabase {
    return awaitHelper(context).database!!
}

fun saveDevice(
    context: Context,
    device: BatteryDevice,
    onFinished: () -> Unit
) {
    val writableDatabase = getWritableDatabase(context)
    // The device row, its uuid rows and its link rows share one transaction, and any exception
    // skips setTransactionSuccessful, so endTransaction rolls all of them back.
    writableDatabase.beginTransaction()
    try {
        val rowId = writableDatabase.insert(
            "device",
            null,
            buildContentValues(
                mapOf(
                    "address" to device.address,
                    "name" to device.name,
                    "profile" to device.type,
                    "type" to device.bluetoothDevice.type,
                    "ignored" to device.isIgnored(context)
                )
            )
        )
        // insert returns -1 when no row was written, and throwing here aborts the whole
        // transaction.
        if (rowId < 0) {
            throw Exception()
        }
        // BluetoothDevice.getUuids can return null, and orEmpty turns that into zero iterations.
        for (parcelUuid in device.bluetoothDevice.uuids.orEmpty()) {
            writableDatabase.insert(
                "uuid",
                null,
                buildContentValues(mapOf("value" to parcelUuid.uuid.toString()))
            )
            // Links the device address to each UUID value, and the results of these two inserts
            // are not checked.
            writableDatabase.insert(
                "deviceUuid",
                null,
                buildContentValues(
                    mapOf(
                        "device" to device.address,
                        "uuid" to parcelUuid.uuid.toString()
                    )
                )
            )
        }
        writableDatabase.setTransactionSuccessful()
    } catch (ignored: Exception) {
    } finally {
        writableDatabase.endTransaction()
    }
    // Runs on the calling thread after the transaction ends, whether it committed or rolled back,
    // because the catch absorbs the exception.
    onFinished()
}

fun saveDeviceAsync(
    context: Context,
    device: BatteryDevice,
    onFinished: () -> Unit
) {
    Thread { saveDevice(context, device, onFinished) }
        .start()
}

/**
 * Values of any other type, such as a Char or a List, are dropped, so that column is left out of
 * the insert or update.
 */
private fun buildContentValues(map: Map<String, Any?>): ContentValues {
    val contentValues = ContentValues()
    for (entry in map.entries) {
        val key = entry.key
        val value = entry.value
        when (value) {
            is Boolean -> contentValues.put(key, value)
            is Int -> contentValues.put(key, value)
            is Long -> contentValues.put(key, value)
            is Float -> contentValues.put(key, value)
            is Double -> contentValues.put(key, value)
            is String -> contentValues.put(key, value)
            is ByteArray -> contentValues.put(key, value)
            null -> contentValues.putNull(key)
            else -> {}
        }
    }
    return contentValues
}

fun Map<String, Any?>.toContentValues(): ContentValues = buildContentValues(this)

/**
 * Integers come back as Long and reals as Float, so callers must cast to those types, as the
 * batteryLevelIndex sort does, and SQL NULL becomes null.
 */
private fun readRows(cursor: Cursor): List<HashMap<String, Any?>> {
    val rows = ArrayList<HashMap<String, Any?>>()
    // Rewinds before reading so that rows are collected from the first row whatever the cursor's
    // current position. An empty cursor is after the last row at once and yields an empty list.
    cursor.moveToPosition(-1)
    while (true) {
        cursor.moveToNext()
        if (cursor.isAfterLast) {
            break
        }
        val row = HashMap<String, Any?>()
        val columnCount = cursor.columnCount
        var i = 0
        while (i < columnCount) {
            val value =
                when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(i)
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                    Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                    else -> null
                }
            row[cursor.getColumnName(i)] = value
            i++
        }
        rows.add(row)
        // Stops after the final row without another moveToNext.
        if (cursor.isLast) {
            break
        }
    }
    return rows
}

fun Cursor.toMapList(): List<HashMap<String, Any?>> = readRows(this)

fun queryBatteryLevels(
    context: Context,
    device: BatteryDevice,
    startTimeMillis: Long,
    endTimeMillis: Long,
    onFinished: (List<Map<String, Any?>>) -> Unit
) {
    val writableDatabase = getWritableDatabase(context)
    var rows: List<HashMap<String, Any?>> = emptyList()
    writableDatabase.beginTransaction()
    try {
        // Selects read records of this device whose instant lies between the bounds, with both
        // ends included.
        var cursor = writableDatabase.rawQuery(
            "SELECT *\nFROM batteryLevelsRead\nWHERE device = ? AND instant >= ? AND instant <= ?",
            arrayOf(device.address, startTimeMillis.toString(), endTimeMillis.toString())
        )
        rows = readRows(cursor)
        cursor.close()
        val rowCount = rows.size
        var listIndex = 0
        while (listIndex < rowCount) {
            cursor = writableDatabase.rawQuery(
                "SELECT batteryLevel, batteryLevelIndex\nFROM battLevReadBattLev\nWHERE batteryLevelsRead = ?",
                arrayOf(rows[listIndex]["id"].toString())
            )
            // Example: indexes 2, 0, 1 holding levels 80, 90, 85 sort to the levels [90, 85, 80].
            val batteryLevels =
                readRows(cursor).sortedWith(
                    Comparator<HashMap<String, Any?>> { a, b ->
                        compareValues(a["batteryLevelIndex"] as Long, b["batteryLevelIndex"] as Long)
                    }
                )
            cursor.close()
            // Adds a batteryLevels entry holding only the level values, in index order, to each
            // read record.
            rows[listIndex]["batteryLevels"] = batteryLevels.map { it["batteryLevel"] }
            listIndex++
        }
        writableDatabase.setTransactionSuccessful()
    } finally {
        writableDatabase.endTransaction()
    }
    // If anything above throws, the exception propagates and onFinished is not called.
    onFinished(rows)
}

fun queryBatteryLevelsAsync(
    context: Context,
    device: BatteryDevice,
    startTimeMillis: Long,
    endTimeMillis: Long,
    onFinished: (List<Map<String, Any?>>) -> Unit
) {
    thread {
        queryBatteryLevels(
            context,
            device,
            startTimeMillis,
            endTimeMillis,
            onFinished
        )
    }
}

fun queryConnections(
    context: Context,
    deviceAddress: String?,
    startTimeMillis: Long,
    endTimeMillis: Long,
    openOnly: Boolean,
    onFinished: (List<Map<String, Any?>>) -> Unit
) {
    // Waits for a registered helper, then hands the query to that helper's own queryConnections.
    awaitHelper(context).queryConnections(deviceAddress, startTimeMillis, endTimeMillis, openOnly, onFinished)
}

/**
 * The default end time is taken when the call is made, so by default the query covers any device
 * from epoch 0 up to the call.
 */
fun queryConnectionsAsync(
    context: Context,
    deviceAddress: String? = null,
    startTimeMillis: Long = 0L,
    endTimeMillis: Long = System.currentTimeMillis(),
    openOnly: Boolean = false,
    onFinished: (List<Map<String, Any?>>) -> Unit
) {
    thread {
        queryConnections(
            context,
            deviceAddress,
            startTimeMillis,
            endTimeMillis,
            openOnly,
            onFinished
        )
    }
}

fun updateDevice(
    context: Context,
    device: BatteryDevice,
    update: Map<String, Any?>,
    onFinished: () -> Unit
) {
    // If no entry survives conversion, the ContentValues is empty and SQLiteDatabase.update
    // throws, so onFinished is not reached. The count of affected rows is ignored.
    getWritableDatabase(context).update(
        "device",
        buildContentValues(update),
        " address = ? ",
        arrayOf(device.address)
    )
    onFinished()
}

fun updateDeviceAsync(
    context: Context,
    device: BatteryDevice,
    update: Map<String, Any?>,
    onFinished: () -> Unit
) {
    thread {
        updateDevice(
            context,
            device,
            update,
            onFinished
        )
    }
}
