/*
 * A SQLite store for Bluetooth devices, their UUIDs, battery level readings and connection
 * intervals. onCreate builds the schema. The other methods read and write through the database
 * field, which callers assign, and each reports completion through a callback that runs before the
 * method returns. A connection row whose endInstant is null counts as open. startConnection and
 * endConnections both use queryConnections with openOnly set to find the open rows for a device.
 */
package app.battery

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.bluetooth.BatteryDevice
import tk.zalrivan.bluebatt.BlueBatt

class BatteryDatabase(context: Context) : SQLiteOpenHelper(context, "local_db.db", null, 1) {
    /**
     * The helper never assigns this itself. While it is null, the writing methods do nothing, but
     * queryConnections throws on its non-null assertion.
     */
    var database: SQLiteDatabase? = null
    var blueBatt: BlueBatt? = null
    override fun onCreate(db: SQLiteDatabase) {
        // All tables are created in one transaction, so if any statement fails, endTransaction
        // rolls back without setTransactionSuccessful and no partial schema remains.
        db.beginTransaction()
        try {
            //Device
            db.execSQL(
                "CREATE TABLE device (address TEXT PRIMARY KEY,name TEXT,profile INTEGER NOT NULL,type INTEGER NOT NULL,ignored INTEGER NOT NULL)"
            )
            db.execSQL("CREATE TABLE uuid (value TEXT PRIMARY KEY)")
            db.execSQL(
                "CREATE TABLE deviceUuid (device TEXT NOT NULL,uuid TEXT NOT NULL,PRIMARY KEY (device,uuid),FOREIGN KEY (device) REFERENCES device ( address) ON DELETE CASCADE,FOREIGN KEY (uuid) REFERENCES uuid ( value) ON DELETE CASCADE)"
            )

            //BatteryLevel
            db.execSQL(
                "CREATE TABLE batteryLevelsRead (id INTEGER PRIMARY KEY AUTOINCREMENT, instant INTEGER NOT NULL,device TEXT NOT NULL,FOREIGN KEY (device) REFERENCES device ( address) ON DELETE CASCADE)"
            )
            // Rows are keyed by value and position, so one (level, orderIndex) row is shared by
            // every reading that has that value at that position.
            db.execSQL(
                "CREATE TABLE batteryLevel (level INTEGER NOT NULL,orderIndex INTEGER NOT NULL,PRIMARY KEY (level,orderIndex))"
            )
            // This join table links one reading to its levels in order, through the composite key
            // of batteryLevel.
            db.execSQL(
                "CREATE TABLE battLevReadBattLev (batteryLevelsRead INTEGER NOT NULL,batteryLevel INTEGER NOT NULL,batteryLevelIndex INTEGER NOT NULL,PRIMARY KEY (batteryLevelsRead,batteryLevel,batteryLevelIndex),FOREIGN KEY (batteryLevelsRead) REFERENCES batteryLevelsRead ( id) ON DELETE CASCADE,FOREIGN KEY (batteryLevel,batteryLevelIndex) REFERENCES batteryLevel ( level,orderIndex) ON DELETE CASCADE)"
            )

            //Connections
            db.execSQL(
                "CREATE TABLE connection (device TEXT NOT NULL,startInstant INTEGER NOT NULL,endInstant INTEGER,PRIMARY KEY (device,startInstant),FOREIGN KEY (device) REFERENCES device ( address) ON DELETE CASCADE,CHECK (endInstant IS NULL OR endInstant >= startInstant))"
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Each call stores one reading stamped with the current time. For levels [80, 60] it writes
     * batteryLevel rows (80,0) and (60,1) and link rows (id,80,0) and (id,60,1).
     */
    fun recordBatteryLevels(device: BatteryDevice, onFinished: () -> Unit) {
        database?.beginTransaction()
        try {
            val batteryLevelsReadId = database?.insert(
                "batteryLevelsRead", null,
                mapOf(
                    Pair("instant", System.currentTimeMillis()),
                    Pair("device", device.address)
                ).toContentValues()
            )
            // insert returns -1 on failure, and the null-safe call yields null when database is
            // unset. Throwing here skips the commit, so the transaction rolls back.
            if (batteryLevelsReadId == null || batteryLevelsReadId < 0) throw Exception()
            for (index in device.levels.indices) {
                // When an earlier reading already stored this pair, insert hits the primary key
                // conflict and returns -1 without throwing. The existing row is reused and the
                // loop goes on.
                database?.insert(
                    "batteryLevel", null,
                    mapOf(
                        Pair("level", device.levels[index]),
                        Pair("orderIndex", index)
                    ).toContentValues()
                )
                database?.insert(
                    "battLevReadBattLev",
                    null,
                    mapOf(
                        Pair("batteryLevelsRead", batteryLevelsReadId),
                        Pair("batteryLevel", device.levels[index]),
                        Pair("batteryLevelIndex", index)
                    ).toContentValues()
                )
            }
            database?.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            database?.endTransaction()
        }
        // This runs whether the reading was committed or rolled back.
        onFinished()
    }

    fun startConnection(deviceAddress: String, exclusive: Boolean, onFinished: () -> Unit) {
        database?.beginTransaction()
        try {
            if (exclusive) {
                // an exclusive start is dropped while the device still has an open connection
                queryConnections(
                    deviceAddress,
                    0L,
                    System.currentTimeMillis(),
                    true
                ) { connections: List<Map<String, Any?>> ->
                    if (connections.isNotEmpty()) throw Exception()
                }
            }
            // The primary key (device, startInstant) makes a second start for the same device in
            // the same millisecond fail. insert then returns -1 and the empty row is committed.
            database?.insert(
                "connection", null,
                mapOf(
                    Pair("device", deviceAddress),
                    Pair("startInstant", System.currentTimeMillis()),
                    Pair("endInstant", null)
                ).toContentValues()
            )
            database?.setTransactionSuccessful()
        } catch (ignored: Exception) {
        } finally {
            database?.endTransaction()
        }
        // This runs even when the exclusive check aborted the insert.
        onFinished()
    }

    /**
     * A row matches if it starts or ends inside [start, end], or spans all of it; with 100..200,
     * 50-150, 150-open, 50-250 and 50-open match.
     */
    fun queryConnections(
        device: String? = null,
        start: Long = 0,
        end: Long = System.currentTimeMillis(),
        openOnly: Boolean = false,
        onFinished: (List<Map<String, Any?>>) -> Unit
    ) {
        database?.beginTransaction()
        val rows = try {
            // Arguments follow the placeholders: end, start for startInstant, then end, start for
            // endInstant, then start, end for a span around the range, and device last.
            val selectionArgs = arrayListOf(end.toString(), start.toString(), end.toString(), start.toString(), start.toString(), end.toString())
            var deviceWhere = ""
            // With openOnly set, only rows with no endInstant pass, on top of the range test.
            val openOnlyWhere = if (openOnly) " AND endInstant IS NULL " else ""
            if (device != null) {
                // The device placeholder comes after the six range placeholders, so its argument
                // is appended last.
                deviceWhere = " AND device = ? "
                selectionArgs.add(device)
            }
            // If database is null, this throws, and the exception passes out after finally ends
            // the transaction, so onFinished is never called.
            val cursor = database!!.rawQuery(
                """
            SELECT *
            FROM connection
            WHERE
                ((startInstant <= ?
                AND startInstant >= ?)
                OR 
                (endInstant IS NOT NULL
                AND endInstant <= ?
                AND endInstant >= ?)
                OR
                (startInstant < ?
                AND (endInstant IS NULL
                OR endInstant > ?)))
                $openOnlyWhere
                $deviceWhere
        """.trimIndent(), selectionArgs.toTypedArray()
            )
            val result = cursor.toMapList()
            cursor.close()
            database?.setTransactionSuccessful()
            result
        } finally {
            database?.endTransaction()
        }
        // The callback runs after the transaction has ended. An exception it throws reaches the
        // caller, which is how the exclusive check in startConnection aborts.
        onFinished(rows)
    }

    /**
     * This closes every open connection of the device, or of all devices when device is null, by
     * setting endInstant to the current time.
     */
    fun endConnections(device: String?, onFinished: () -> Unit) {
        queryConnections(
            device,
            0L,
            System.currentTimeMillis(),
            true
        ) { connections: List<Map<String, Any?>> ->
            for (connection in connections) {
                // Each row is addressed by its primary key. The time is passed as text, and
                // INTEGER column affinity stores it as a number.
                database?.update(
                    "connection",
                    mapOf(Pair("endInstant", System.currentTimeMillis().toString())).toContentValues(),
                    " device = ? AND startInstant = ? ",
                    arrayOf(
                        connection["device"] as String,
                        (connection["startInstant"] as Long).toString()
                    )
                )
            }
            // This is called once, after all rows have been updated, including when there were no
            // open rows.
            onFinished()
        }
    }
}
