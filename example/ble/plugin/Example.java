/*
 * Runs BlePlugin from a script instead of from Flutter. A Robolectric activity and the default
 * adapter, switched on, act as the device, and a k2.c_2 messenger carries the calls. The plugin is
 * attached first, so the messenger has a handler for "ble_plugin". Each script line is split into
 * a method name and a JSON object, which convert and toMap turn into Lists and Maps, and the call
 * is sent as an i_2 with a Reply that prints the answer. After each call the run waits, then reads
 * the shadow advertiser and drains the activity's started intents, so each call's effects print
 * under that call.
 */
package ble.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.ParcelUuid;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import k2.i_2;
import k2.j_2;

/**
 * The start: plays the Flutter engine under Robolectric. It attaches BlePlugin to the engine and to
 * an activity, then sends it the method calls of a text file (-Dcalls=PATH, default
 * example/calls.txt), one a line: the method's name, then optionally its arguments as one JSON
 * object. For each call it prints the reply, the radio's advertising and the intents started.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before the plugin is attached; a call such as isOn would otherwise see
        // it off.
        shadowOf(adapter).setEnabled(true);
        k2.c_2 messenger = new k2.c_2();
        BlePlugin plugin = new BlePlugin();
        // f is the engine attach, and the lambda is the binding whose b() gives this messenger;
        // calls sent on the messenger below reach the plugin only after this.
        plugin.f(() -> messenger);
        // The activity binding's d() gives this activity, which later calls use to start intents.
        plugin.a(() -> activity);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so the calls file can carry its
            // own notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // The line splits at the first space: "startAdvertising
            // {"data":["1234"],"duration":2000}" gives method startAdvertising and a Map holding
            // data as a List ["1234"] and duration as Integer 2000. A line with no space sends
            // null arguments, so i_2.a gives null for every key.
            Map<String, Object> arguments = space < 0 ? null : toMap(new JSONObject(line.substring(space + 1)));
            System.out.println("> " + line);
            Reply reply = new Reply();
            // The messenger calls the handler on this thread, so the Reply has printed, or stayed
            // silent, by the next line; a RuntimeException from the handler comes back as an error
            // reply.
            messenger.send("ble_plugin", new i_2(method, arguments), reply);
            if (!reply.answered) System.out.println("  reply: none");
            // The radio work lands a moment after the reply; 300 ms gives it time before the
            // advertiser is read.
            Thread.sleep(300);
            // The request count is the number of advertisements running now, which drops back to 0
            // after a stop.
            ShadowBluetoothLeAdvertiser radio = shadowOf(adapter.getBluetoothLeAdvertiser());
            AdvertiseData data = radio.getLastAdvertisingData();
            System.out.println("  radio: " + radio.getAdvertisementRequestCount() + " advertising, last UUIDs "
                    + (data == null ? "none" : uuids(data.getServiceUuids())));
            ShadowActivity shadowActivity = shadowOf(activity);
            ShadowActivity.IntentForResult started;
            // The loop drains every start since the previous call, so each intent prints once. A
            // plain start carries a negative request code, so only starts for a result print a
            // code.
            while ((started = shadowActivity.getNextStartedActivityForResult()) != null) {
                shadowActivity.getNextStartedActivity(); // the same start, listed twice by Robolectric
                Intent intent = started.intent;
                System.out.println("  started" + (started.requestCode >= 0 ? " for result " + started.requestCode : "")
                        + ": " + intent.getAction() + " " + intent.getData() + " package " + intent.getPackage()
                        + " extras " + intent.getExtras());
            }
        }
    }

    /**
     * Characters 4 to 8 of the 128-bit form are the 16-bit short UUID:
     * "0000abcd-0000-1000-8000-00805f9b34fb" gives "ABCD".
     */
    private static List<String> uuids(List<ParcelUuid> uuids) {
        List<String> shortUuids = new ArrayList<>();
        for (ParcelUuid uuid : uuids) shortUuids.add(uuid.toString().substring(4, 8).toUpperCase());
        return shortUuids;
    }

    /**
     * Arrays become Lists and objects Maps, as Flutter's codec hands them over; Android's org.json
     * already reads whole numbers as Integer, or Long where they don't fit.
     */
    private static Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(convert(((JSONArray) value).get(i)));
            return list;
        }
        // JSON null becomes Java null, so the plugin sees a missing value rather than the
        // JSONObject.NULL marker.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Nested objects and arrays are converted through convert, so a Map may hold Lists and Maps at
     * any depth; key order is not kept.
     */
    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, convert(object.get(key)));
        }
        return map;
    }

    /**
     * Any one of the three answers sets answered: a is an error, b a success and c not
     * implemented. The error's details are not printed.
     */
    private static class Reply implements j_2.d_2 {
        boolean answered;

        @Override
        public void a(String code, String message, Object details) {
            answered = true;
            System.out.println("  reply: error " + code + ": " + message);
        }

        @Override
        public void b(Object value) {
            answered = true;
            System.out.println("  reply: " + value);
        }

        @Override
        public void c() {
            answered = true;
            System.out.println("  reply: not implemented");
        }
    }
}
