/*
 * Contract for turning a BatteryState2 plus a boolean full flag into an org.json JSONObject.
 */
package app.network;

import org.json.JSONObject;

import app.state.BatteryState2;

public interface JsonConverter {
    JSONObject toJson(BatteryState2 state, boolean full);
}
