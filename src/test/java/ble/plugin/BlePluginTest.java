/*
 * Tests BlePlugin through the path the Flutter engine uses. Each test attaches the plugin to a
 * k2.c_2 messenger and a Robolectric activity, then sends method calls on "ble_plugin". It checks
 * the reply text, the shadow advertiser's last service UUIDs and the activity's started intents.
 * Radio work appears later than the reply, so radio checks poll with waitFor instead of reading
 * once. Expected advertisements come from ToolV3: bytes 5 to 30 of a command frame are compared,
 * as 16-bit UUIDs, with what was last advertised. setUp gives each test a fresh activity and an
 * enabled adapter, and attach must run before call, or every call answers not implemented.
 */
package ble.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;

import com.alllink.encodelib.ToolV3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import k2.i_2;
import k2.j_2;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * The value is above Integer.MAX_VALUE, so var1 reaches the plugin as a Long.
     */
    private static final long ID = 0xCAFEBABEL;

    private final k2.c_2 messenger = new k2.c_2();
    /**
     * One binding object is kept so that detaching with h(engine) passes the same binding used to
     * attach.
     */
    private final c2.a_2.b_2 engine = () -> messenger;
    private final BlePlugin plugin = new BlePlugin();
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts each test enabled; tests that need it off switch it themselves.
        shadowOf(adapter).setEnabled(true);
    }

    private void attach() {
        plugin.f(engine);
        plugin.a(() -> activity);
    }

    /** Sends a call through the channel as the engine does; the reply as text, null for none. */
    private String call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as name/value pairs: call("launch", "android_id", "com.example.app")
        // gives {android_id=com.example.app}. An odd count throws ArrayIndexOutOfBoundsException.
        // The Map is never null, even with no pairs.
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        // A one-element array lets the anonymous reply write the answer. The messenger answers
        // before send returns, so reading reply[0] afterwards is safe; it stays null if the plugin
        // never answers.
        String[] reply = new String[1];
        messenger.send("ble_plugin", new i_2(method, map), new j_2.d_2() {
            @Override
            public void a(String code, String message, Object details) {
                reply[0] = "error " + code;
            }

            @Override
            public void b(Object value) {
                reply[0] = "success " + value;
            }

            @Override
            public void c() {
                reply[0] = "not implemented";
            }
        });
        return reply[0];
    }

    private List<String> advertised() {
        List<String> uuids = new ArrayList<>();
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (data != null) {
            // Characters 4 to 8 of the 128-bit form are the 16-bit short UUID; no advertisement
            // yet gives an empty list.
            for (ParcelUuid uuid : data.getServiceUuids()) uuids.add(uuid.toString().substring(4, 8).toUpperCase());
        }
        return uuids;
    }

    private int advertisements() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    /** The loop thread does the radio work a moment after a call: polls for up to three seconds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 20 ms until three seconds pass. One more check after the
        // deadline lets a condition that became true during the last sleep still count.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** Bytes 5 to 30 of the frame as thirteen 16-bit UUIDs, each byte pair with the second byte first. */
    private static List<String> frameUuids(byte[] frame) {
        List<String> uuids = new ArrayList<>();
        // The pairs start at byte 5 and are swapped: command 0x67 at byte 5 and type 1 at byte 6
        // give "0167". The steps i = 5, 7, ..., 29 give 13 UUIDs, and header bytes 0 to 4 are left
        // out.
        for (int i = 5; i < 31; i += 2) uuids.add(String.format("%02X%02X", frame[i + 1] & 0xff, frame[i] & 0xff));
        return uuids;
    }

    @Test
    public void repliesOnBluetoothAndVersion() {
        attach();
        assertEquals("success true", call("isAvailable"));
        assertEquals("success true", call("isOn"));
        shadowOf(adapter).setEnabled(false);
        assertEquals("success false", call("isOn"));
        assertEquals("success " + ToolV3.blevbGetLibVersion(), call("blevbGetLibVersion"));
        // An unknown method name is answered not implemented, not with an error.
        assertEquals("not implemented", call("noSuchMethod"));
    }

    @Test
    public void deviceWithoutBluetooth() {
        // Bluetooth is reported unsupported before attach, so the plugin is attached on a device
        // without it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        attach();
        assertEquals("error bluetooth_unavailable", call("isOn"));
        assertEquals("error bluetooth_unavailable", call("startAdvertising", "data", Arrays.asList("1234"), "duration", 2000));
        assertEquals("success false", call("isAvailable"));
    }

    @Test
    public void startAndStopAdvertising() throws InterruptedException {
        attach();
        assertEquals("success true", call("startAdvertising", "data", Arrays.asList("1234", "ABCD"), "duration", 2000));
        // Both UUIDs must be in one advertisement, and only one advertisement may be running.
        assertTrue(waitFor(() -> advertised().equals(Arrays.asList("1234", "ABCD")) && advertisements() == 1));

        assertEquals("success true", call("stopAdvertising"));
        Thread.sleep(600); // three passes of the loop, which must not start the radio again
        // The stop has to leave no advertisement running, even after the loop has passed several
        // times.
        assertEquals(0, advertisements());
    }

    @Test
    public void encodedCommandsAdvertiseTheirFrame() throws InterruptedException {
        attach();
        // Each row gives the method name, the frame ToolV3 builds from the same values, and the
        // row's own arguments. (short) 70000 is 4464 (0x1170), 70000 with its top bits dropped,
        // which is what a short parameter receives from the int 70000 sent on the channel. -5
        // becomes the two bytes 0xFF 0xFB.
        Object[][] commands = {
                {"blevbRgbSwitch", ToolV3.blevbRgbSwitch(1, ID, 2, 3, 4, 5), "var2", 2, "var3", 3, "var4", 4, "var5", 5},
                {"blevbRgbAuto", ToolV3.blevbRgbAuto(1, ID, 2, true), "var2", 2, "flag", true},
                {"blevbRgbOnOff", ToolV3.blevbRgbOnOff(1, ID, 2, 3), "var2", 2, "opened", 3},
                {"blevbLampOnOff", ToolV3.blevbLampOnOff(1, ID, 2, true), "var2", 2, "flag", true},
                {"blevbAidOnOff", ToolV3.blevbAidOnOff(1, ID, 2, false), "var2", 2, "flag", false},
                {"blevbGenericOnOff", ToolV3.blevbGenericOnOff(1, ID, 2, true), "var2", 2, "flag", true},
                {"blevbWarmOnOff", ToolV3.blevbWarmOnOff(1, ID, 2, 3, true), "var2", 2, "var3", 3, "flag", true},
                {"blevbDimmingNight", ToolV3.blevbDimmingNight(1, ID, 2), "var2", 2},
                {"blevbDimming", ToolV3.blevbDimming(1, ID, 2, 3, 4), "var2", 2, "var3", 3, "var4", 4},
                {"blevbSwingOnOff", ToolV3.blevbSwingOnOff(1, ID, 2, true), "var2", 2, "flag", true},
                {"blevbWindDircOnOff", ToolV3.blevbWindDircOnOff(1, ID, 2, true), "var2", 2, "flag", true},
                {"blevbVentilation", ToolV3.blevbVentilation(1, ID, 2, (short) 70000), "var2", 2, "var3", 70000},
                {"blevbFanMode", ToolV3.blevbFanMode(1, ID, 2, (short) 70000), "var2", 2, "var3", 70000},
                {"blevbTimingClose", ToolV3.blevbTimingClose(1, ID, 2, 3), "var2", 2, "var3", 3},
                {"blevbFanSwayOnOff", ToolV3.blevbFanSwayOnOff(1, ID, 2, 3), "var2", 2, "opened", 3},
                {"blevbFanSpeed", ToolV3.blevbFanSpeed(1, ID, 2, (short) 70000, (short) 4), "var2", 2, "var3", 70000, "var4", 4},
                {"blevbTemperature", ToolV3.blevbTemperature(1, ID, 2, (short) 70000, (short) -5), "var2", 2, "var3", 70000, "var4", -5},
                {"blevbBinding", ToolV3.blevbBinding(1, ID, 2, true), "var2", 2, "flag", true},
        };
        for (Object[] command : commands) {
            // type, var1 and duration are the same for every command; the row's own pairs, from
            // index 2 on, are added after them.
            List<Object> arguments = new ArrayList<>(Arrays.asList("type", 1, "var1", ID, "duration", 2000));
            arguments.addAll(Arrays.asList(command).subList(2, command.length));
            assertEquals("success true", call((String) command[0], arguments.toArray()));
            List<String> frame = frameUuids((byte[]) command[1]);
            // The method name is the failure message, so a failing row names its command.
            assertTrue((String) command[0], waitFor(() -> advertised().equals(frame)));
        }

        // With "data", the caller's UUIDs and the frame are advertised by turns.
        call("blevbLampOnOff", "type", 1, "var1", ID, "var2", 2, "flag", true, "duration", 2000, "data", Arrays.asList("FFF0"));
        List<String> frame = frameUuids(ToolV3.blevbLampOnOff(1, ID, 2, true));
        // Every list seen while polling is collected, and the test passes once both the caller's
        // UUID and the frame have appeared, in either order.
        Set<List<String>> seen = new HashSet<>();
        assertTrue(waitFor(() -> {
            seen.add(advertised());
            return seen.contains(Arrays.asList("FFF0")) && seen.contains(frame);
        }));
    }

    @Test
    public void bluetoothSwitchedOnAfterAttach() throws InterruptedException {
        shadowOf(adapter).setEnabled(false);
        attach();
        // Bluetooth is off at attach and on only before the call; the frame must still be
        // advertised.
        shadowOf(adapter).setEnabled(true);
        call("blevbRgbOnOff", "type", 1, "var1", ID, "var2", 1, "opened", 1, "duration", 2000);
        List<String> frame = frameUuids(ToolV3.blevbRgbOnOff(1, ID, 1, 1));
        assertTrue(waitFor(() -> advertised().equals(frame)));
    }

    @Test
    public void storeAndEnableIntents() {
        attach();
        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals("success null", call("open"));
        ShadowActivity.IntentForResult enable = shadowActivity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Turning Bluetooth on is requested with request code 80.
        assertEquals(80, enable.requestCode);
        // Robolectric lists this start a second time; reading it here leaves the next launch first
        // in the queue.
        shadowActivity.getNextStartedActivity();

        String own = activity.getPackageName();
        assertEquals("success null", call("launch", "android_id", "com.example.app"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"), shadowActivity.getNextStartedActivity().getData());
        assertEquals("success null", call("launch"));
        // Without android_id, the store page opened is the app's own package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + own), shadowActivity.getNextStartedActivity().getData());

        assertEquals("success null", call("xiaomi"));
        Intent xiaomi = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + own), xiaomi.getData());
        assertEquals("com.xiaomi.market", xiaomi.getPackage());
        // The flags are masked, so the test checks only that NEW_TASK is set, whatever else is
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, xiaomi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        assertEquals("success null", call("huawei"));
        Intent huawei = shadowActivity.getNextStartedActivity();
        assertEquals("com.huawei.appmarket.intent.action.AppDetail", huawei.getAction());
        assertEquals("com.huawei.appmarket", huawei.getPackage());
        assertEquals(own, huawei.getStringExtra("APP_PACKAGENAME"));

        // Detached for a configuration change, then re-attached: the store opens again.
        plugin.b();
        // b then c is the detach and re-attach around a configuration change.
        plugin.c(() -> activity);
        call("launch");
        assertEquals(Intent.ACTION_VIEW, shadowActivity.getNextStartedActivity().getAction());

        plugin.e();
        assertEquals("success null", call("launch"));
        // After e the call still succeeds with null, but no activity is started.
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void detachedFromEngine() {
        attach();
        plugin.h(engine);
        // After h the handler is gone from the messenger, which then answers not implemented.
        assertEquals("not implemented", call("isAvailable"));
    }
}
