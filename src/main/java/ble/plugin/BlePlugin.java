/*
 * Turns named method calls into Bluetooth LE advertising on Android. Each device command goes
 * through ToolV3, which returns an encoded byte array. The 26 bytes at positions 5 to 30 become 13
 * 16-bit service UUIDs, and a background loop re-advertises them in 20 passes of 200 ms each,
 * switching between two data slots. Other calls report whether an adapter exists or is enabled,
 * ask the user to turn Bluetooth on, or open a store page. The method-call thread, the loop thread
 * and the advertise callbacks share settings, advertiseDataPair and retryCount. Each advertising
 * call stores its settings and data before it wakes the loop.
 */
package ble.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.alllink.encodelib.ToolV3;

import java.util.Arrays;
import java.util.List;

import k2.i_2;
import k2.j_2;

public class BlePlugin implements c2.a_2, d2.a_2, j_2.c_2 {
    private Activity activity;
    private j_2 channel;
    /**
     * Null when the device has no Bluetooth adapter, in which case d refuses every call except
     * "isAvailable".
     */
    private BluetoothAdapter adapter;
    /**
     * Stays null until initAdvertiser runs while the adapter is enabled.
     */
    private BluetoothLeAdvertiser advertiser;
    /**
     * Replaced by every advertising call; the loop and RestartAdvertiseCallback read whatever
     * value is current when they start a set.
     */
    private AdvertiseSettings settings;
    private RestartAdvertiseCallback restartCallback;
    private SilentAdvertiseCallback silentCallback;
    private AdvertiseLoopThread thread;
    /**
     * Pass counter for the loop: 20 means idle, and 0 to 19 mark the pass reached in the current
     * burst. startAdvertising sets it to 0 and "stopAdvertising" sets it to 20.
     */
    private int retryCount = 20;
    /**
     * Monitor used only by waitForSignal and notifySignal to park and wake the loop thread.
     */
    private final Object lock = new Object();
    /**
     * Two data slots that the loop picks by retryCount % 2; slot 1 always holds the encoded
     * command, and slot 0 holds either the same data or the UUIDs from the call's "data" list.
     */
    private AdvertiseData[] advertiseDataPair = new AdvertiseData[2];

    /**
     * a and c store the activity taken from the binding, and b and e clear it, so activity can be
     * null at any time; every use of it in d and initPlugin is guarded by a null check.
     */
    @Override
    public void a(d2.c_2 activityPluginBinding) {
        this.activity = activityPluginBinding.d();
    }

    @Override
    public void b() { this.activity = null; }

    @Override
    public void c(d2.c_2 binding) {this.activity = binding.d();}

    @Override
    public void e() {this.activity = null;}

    /**
     * Passes the activity already held, which may be null; initPlugin only overwrites the field
     * with a non-null value, so a later a or c can still fill it.
     */
    @Override
    public void f(c2.a_2.b_2 binding) {initPlugin(binding.b(), this.activity);}

    @Override
    public void h(c2.a_2.b_2 binding) {
        channel.e(null);
        channel = null;
        // Interrupting the loop thread ends it either at its isInterrupted test or through the
        // InterruptedException raised inside waitForSignal.
        if (thread != null) thread.interrupt();
    }

    /**
     * Receives a nibble in 0 to 15 from bytesToHexPairs; 10 to 15 become uppercase letters and 0
     * to 9 their decimal digit, so 171 (0xAB) splits into 10 and 11 and gives "A" and "B".
     */
    private String toHexDigit(int value){
        switch (value){
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
            default:
                return String.valueOf(value);
        }
    }

    /**
     * Applies the call's "duration" to the advertise settings and, if the call carries
     * "data", returns advertise data built from it instead of the given data.
     */
    private AdvertiseData applySettingsAndData(i_2 call, AdvertiseData data){
        // The duration is used as the advertise timeout in milliseconds, with the same mode, power
        // and connectable flag as initAdvertiser. It is written to the field, so the loop's next
        // pass and the restart callback use it.
        Integer duration = call.a("duration");
        settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTimeout(duration).setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
        // The UUIDs built from "data" replace the encoded data only in slot 0; the caller still
        // passes the encoded data as slot 1, so the loop switches between the two.
        if (call.a("data") != null) data = buildUuidData(call);
        return data;
    }

    /**
     * Turns 26 bytes into 13 four-digit hex strings, each made of a byte pair with the second byte first.
     */
    private String[] bytesToHexPairs(byte[] inputBytes){
        // Expects at most 26 bytes, because more would overrun hexDigitPairs; every caller passes
        // exactly 26 bytes from copyOfRange(bytes, 5, 31).
        String[] hexPairs = new String[13];
        String[] hexDigitPairs = new String[26];
        for (int i = 0; i < inputBytes.length; i++){
            // Masking with 0xff maps a negative byte to 0 to 255 before it is split into high and
            // low nibble, so byte -85 becomes 171 and then "AB".
            hexDigitPairs[i] = toHexDigit((inputBytes[i] & 0xff) / 16) + toHexDigit((inputBytes[i] & 0xff) % 16);
        }
        // Swaps each pair so the odd byte leads: bytes 0x12, 0xAB give "12" and "AB", which join
        // as "AB12".
        for (int i = 0; i < hexDigitPairs.length; i+=2){
            hexPairs[i/2] = hexDigitPairs[i+1] + hexDigitPairs[i];
        }
        return hexPairs;
    }

    /**
     * Places each entry of the call's "data" list, in list order, as the 16-bit part of the
     * Bluetooth base UUID, so "180F" becomes 0000180F-0000-1000-8000-00805f9b34fb.
     */
    private AdvertiseData buildUuidData(i_2 call){
        List<String> uuids = call.a("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (int i = 0; i < uuids.size(); i++){
            builder.addServiceUuid(ParcelUuid.fromString("0000" + uuids.get(i) + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    /**
     * Builds 13 service UUIDs from the 26 bytes in the same base-UUID form; if the first two bytes
     * are 0x12 and 0xAB, the first UUID is 0000AB12-0000-1000-8000-00805f9b34fb.
     */
    private AdvertiseData buildDataFromBytes(byte[] bytes){
        String[] uuidPairs = bytesToHexPairs(bytes);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String hexPair : uuidPairs){
            builder.addServiceUuid(ParcelUuid.fromString("0000" + hexPair + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }


    /**
     * Runs one burst per request: 20 passes, each starting a set from slot 0, 1, 0, 1 and so on,
     * and then parks until startAdvertising signals again.
     */
    class AdvertiseLoopThread extends Thread{
        @Override
        public void run() {
            // A Thread built without a Runnable does nothing in super.run, so this call has no
            // effect.
            super.run();
            // advertiseDataPair is assigned only at its declaration, so the thread lives on until the
            // engine detaches and interrupts it, parking in waitForSignal between bursts.
            while (!isInterrupted() && advertiseDataPair != null && advertiseDataPair.length > 0) {
                // Advertising only happens while a burst is in progress and Bluetooth is on; with
                // Bluetooth off, the thread parks instead, even in the middle of a burst.
                if (retryCount < 20 && adapter.isEnabled()) {
                    // Ending the sets under both callbacks before each start leaves at most the
                    // two sets of the current pass on air.
                    advertiser.stopAdvertising(restartCallback);
                    advertiser.stopAdvertising(silentCallback);
                    // For example, retryCount 0 selects slot 0, 1 selects slot 1, and 19 selects
                    // slot 1 again, so each slot gets 10 starts per burst.
                    advertiser.startAdvertising(settings, advertiseDataPair[retryCount % 2], restartCallback);
                    try {
                        // Each pass lasts 200 ms, so a full burst of 20 passes takes about 4
                        // seconds plus the time spent in the start and stop calls.
                        Thread.sleep(200);
                        retryCount++;
                    } catch (InterruptedException e) {
                        // When sleep throws, it has cleared the interrupt flag; interrupt() sets
                        // it again so the loop test ends the thread, and retryCount is not
                        // advanced.
                        e.printStackTrace();
                        interrupt();
                    }
                    // After the 20th pass the burst ends with both sets stopped, and the next loop
                    // test sends the thread to waitForSignal.
                    if (retryCount >= 20) {
                        advertiser.stopAdvertising(restartCallback);
                        advertiser.stopAdvertising(silentCallback);
                    }
                } else {
                    // A spurious wake-up only leads to another loop check, because the loop re-tests
                    // retryCount and the adapter state each time; an interrupt ends the loop.
                    waitForSignal();
                }
            }
        }
    }

    /**
     * Both methods only defer to AdvertiseCallback; the instance serves as a second handle, so
     * stopAdvertising can end the set that RestartAdvertiseCallback starts.
     */
    class SilentAdvertiseCallback extends  AdvertiseCallback{

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }
    }
    @Override
    public void d(i_2 call, j_2.d_2 result) {
        // "isAvailable" is exempt from this check so it can report a missing adapter itself; every
        // other name gets the "bluetooth_unavailable" error when adapter is null.
        if (adapter == null && !"isAvailable".equals(call.a)) {
            result.a("bluetooth_unavailable", "the device does not have bluetooth",null);
        } else {
            byte[] bytes;
            switch (call.a) {

            ///////////////////////////////////////
            //////////广播信息数据编码//////////////
            //////////////////////////////////////
                case "blevbRgbSwitch":
                    // Every blevb case follows the same steps. It retries advertiser setup,
                    // encodes the call's entries with ToolV3 and keeps bytes 5 to 30, which
                    // copyOfRange pads with zeros if the array is shorter than 31. It then builds
                    // 13 UUIDs from them. Java evaluates arguments left to right, so
                    // applySettingsAndData updates settings before startAdvertising stores the
                    // slots and wakes the loop.
                    ensureAdvertiser(result);
                    // Reading the id as a Number accepts any boxed numeric type and widens it to
                    // long for ToolV3.
                    Number idBB5 = call.a("var1");
                    int typeBB5 = call.a("type");
                    int colorBB5 = call.a("var2");
                    int brightnessBB5 = call.a("var3");
                    int supplementaryBB5 = call.a("var4");
                    int intervalBB5 = call.a("var5");
                    bytes = ToolV3.blevbRgbSwitch(typeBB5, idBB5.longValue(), colorBB5, brightnessBB5, supplementaryBB5, intervalBB5);
                    byte[] realBytesBB5 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataBB5 = buildDataFromBytes(realBytesBB5);
                    startAdvertising(applySettingsAndData(call, dataBB5), dataBB5);
                    result.b(true);
                    break;
                    
                case "blevbRgbAuto":
                    ensureAdvertiser(result);
                    Number idB4A = call.a("var1");
                    int typeB4A = call.a("type");
                    int onOffB4A = call.a("var2");
                    boolean flagB4A = call.a("flag");
                    bytes = ToolV3.blevbRgbAuto(typeB4A, idB4A.longValue(), onOffB4A, flagB4A);
                    byte[] realBytesB4A = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB4A = buildDataFromBytes(realBytesB4A);
                    startAdvertising(applySettingsAndData(call, dataB4A), dataB4A);
                    result.b(true);
                    break;

                case "blevbRgbOnOff":
                    ensureAdvertiser(result);
                    Number idB4B = call.a("var1");
                    int typeB4B = call.a("type");
                    int onOffB4B = call.a("var2");
                    int openedB4B = call.a("opened");
                    bytes = ToolV3.blevbRgbOnOff(typeB4B, idB4B.longValue(), onOffB4B, openedB4B);
                    byte[] realBytesB4B = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB4B = buildDataFromBytes(realBytesB4B);
                    startAdvertising(applySettingsAndData(call, dataB4B), dataB4B);
                    result.b(true);
                    break;


                case "blevbLampOnOff":
                    ensureAdvertiser(result);
                    Number idB67 = call.a("var1");
                    int typeB67 = call.a("type");
                    int onOffB67 = call.a("var2");
                    boolean flagB67 = call.a("flag");
                    bytes = ToolV3.blevbLampOnOff(typeB67, idB67.longValue(),onOffB67,flagB67);
                    byte[] realBytesB67 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB67 = buildDataFromBytes(realBytesB67);
                    startAdvertising(applySettingsAndData(call, dataB67), dataB67);
                    result.b(true);
                    break;

                case "blevbAidOnOff":
                    ensureAdvertiser(result);
                    Number idB64 = call.a("var1");
                    int typeB64 = call.a("type");
                    int onOffB64 = call.a("var2");
                    boolean flagB64 = call.a("flag");
                    bytes = ToolV3.blevbAidOnOff(typeB64, idB64.longValue(),onOffB64,flagB64);
                    byte[] realBytesB64 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB64 = buildDataFromBytes(realBytesB64);
                    startAdvertising(applySettingsAndData(call, dataB64), dataB64);
                    result.b(true);
                    break;

                case "blevbGenericOnOff":
                    ensureAdvertiser(result);
                    Number idB42 = call.a("var1");
                    int typeB42 = call.a("type");
                    int onOffB42 = call.a("var2");
                    boolean flagB42 = call.a("flag");
                    bytes = ToolV3.blevbGenericOnOff(typeB42, idB42.longValue(), onOffB42, flagB42);
                    byte[] realBytesB42 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB42 = buildDataFromBytes(realBytesB42);
                    startAdvertising(applySettingsAndData(call, dataB42), dataB42);
                    result.b(true);
                    break;

                case "blevbWarmOnOff":
                    ensureAdvertiser(result);
                    Number idB41 = call.a("var1");
                    int typeB41 = call.a("type");
                    int onOffB41 = call.a("var2");
                    int supplementaryB41 = call.a("var3");
                    boolean flagB41 = call.a("flag");
                    bytes = ToolV3.blevbWarmOnOff(typeB41, idB41.longValue(), onOffB41, supplementaryB41 ,flagB41);
                    byte[] realBytesB41 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB41 = buildDataFromBytes(realBytesB41);
                    startAdvertising(applySettingsAndData(call, dataB41), dataB41);
                    result.b(true);
                    break;

                case "blevbDimmingNight":
                    ensureAdvertiser(result);
                    Number idB40 = call.a("var1");
                    int typeB40 = call.a("type");
                    int dimmingB40 = call.a("var2");
                    bytes = ToolV3.blevbDimmingNight(typeB40, idB40.longValue(), dimmingB40);
                    byte[] realBytesB40 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB40 = buildDataFromBytes(realBytesB40);
                    startAdvertising(applySettingsAndData(call, dataB40), dataB40);
                    result.b(true);
                    break;

                case "blevbDimming":
                    ensureAdvertiser(result);
                    Number idB3F = call.a("var1");
                    int typeB3F = call.a("type");
                    int onOffB3F = call.a("var2");
                    int brightnessB3F = call.a("var3");
                    int supplementaryB3F = call.a("var4");
                    bytes = ToolV3.blevbDimming(typeB3F, idB3F.longValue(), onOffB3F, brightnessB3F ,supplementaryB3F);
                    byte[] realBytesB3F = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB3F = buildDataFromBytes(realBytesB3F);
                    startAdvertising(applySettingsAndData(call, dataB3F), dataB3F);
                    result.b(true);
                    break;

                case "blevbSwingOnOff":
                    ensureAdvertiser(result);
                    Number idB46 = call.a("var1");
                    int typeB46 = call.a("type");
                    int directionB46 = call.a("var2");
                    boolean flagB46 = call.a("flag");
                    bytes = ToolV3.blevbSwingOnOff(typeB46, idB46.longValue(), directionB46, flagB46);
                    byte[] realBytesB46 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB46 = buildDataFromBytes(realBytesB46);
                    startAdvertising(applySettingsAndData(call, dataB46), dataB46);
                    result.b(true);
                    break;

                case "blevbWindDircOnOff":
                    ensureAdvertiser(result);
                    Number idB5E = call.a("var1");
                    int typeB5E = call.a("type");
                    int directionB5E = call.a("var2");
                    boolean flagB5E = call.a("flag");
                    bytes = ToolV3.blevbWindDircOnOff(typeB5E, idB5E.longValue(), directionB5E, flagB5E);
                    byte[] realBytesB5E = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB5E = buildDataFromBytes(realBytesB5E);
                    startAdvertising(applySettingsAndData(call, dataB5E), dataB5E);
                    result.b(true);
                    break;

                case "blevbVentilation":
                    ensureAdvertiser(result);
                    Number idB5D = call.a("var1");
                    int typeB5D = call.a("type");
                    int statusB5D = call.a("var2");
                    int stateB5D = call.a("var3");
                    // Masking with 0xffff and casting to short keeps only the low 16 bits, so
                    // 70000 arrives as 4464 and 65535 arrives as -1; the fan, speed and
                    // temperature cases below treat their short arguments the same way.
                    bytes = ToolV3.blevbVentilation(typeB5D, idB5D.longValue(), statusB5D, (short) (stateB5D & 0xffff));
                    byte[] realBytesB5D = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB5D = buildDataFromBytes(realBytesB5D);
                    startAdvertising(applySettingsAndData(call, dataB5D), dataB5D);
                    result.b(true);
                    break;

                case "blevbFanMode":
                    ensureAdvertiser(result);
                    Number idB4 = call.a("var1");
                    int typeB4 = call.a("type");
                    int windLevelB4 = call.a("var2");
                    int stateB4 = call.a("var3");
                    bytes = ToolV3.blevbFanMode(typeB4, idB4.longValue(), windLevelB4, (short) (stateB4 & 0xffff));
                    byte[] realBytesB4 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB4 = buildDataFromBytes(realBytesB4);
                    startAdvertising(applySettingsAndData(call, dataB4), dataB4);
                    result.b(true);
                    break;

                case "blevbTimingClose":
                    ensureAdvertiser(result);
                    Number idB7 = call.a("var1");
                    int typeB7 = call.a("type");
                    int timeB7 = call.a("var2");
                    int disorderB7 = call.a("var3");
                    bytes = ToolV3.blevbTimingClose(typeB7, idB7.longValue(), timeB7, disorderB7);
                    byte[] realBytesB7 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB7 = buildDataFromBytes(realBytesB7);
                    startAdvertising(applySettingsAndData(call, dataB7), dataB7);
                    result.b(true);
                    break;

                case "blevbFanSwayOnOff":
                    ensureAdvertiser(result);
                    Number idB6 = call.a("var1");
                    int typeB6 = call.a("type");
                    int statusB6 = call.a("var2");
                    int onOffB6 = call.a("opened");
                    bytes = ToolV3.blevbFanSwayOnOff(typeB6, idB6.longValue(), statusB6, onOffB6);
                    byte[] realBytesB6 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB6 = buildDataFromBytes(realBytesB6);
                    startAdvertising(applySettingsAndData(call, dataB6), dataB6);
                    result.b(true);
                    break;

                case "blevbFanSpeed":
                    ensureAdvertiser(result);
                    Number idB5 = call.a("var1");
                    int typeB5 = call.a("type");
                    int windLevelB5 = call.a("var2");
                    int stateB5 = call.a("var3");
                    int supplementaryB5 = call.a("var4");
                    bytes = ToolV3.blevbFanSpeed(typeB5, idB5.longValue(), windLevelB5, (short) (stateB5 & 0xffff), (short) (supplementaryB5 & 0xffff));
                    byte[] realBytesB5 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB5 = buildDataFromBytes(realBytesB5);
                    startAdvertising(applySettingsAndData(call, dataB5), dataB5);
                    result.b(true);
                    break;

                case "blevbTemperature":
                    ensureAdvertiser(result);
                    Number idB3 = call.a("var1");
                    int typeB3 = call.a("type");
                    int stateB3 = call.a("var2");
                    int tempB3 = call.a("var3");
                    int tempBaseB3 = call.a("var4");
                    bytes = ToolV3.blevbTemperature(typeB3, idB3.longValue(), stateB3, (short) (tempB3 & 0xffff), (short) (tempBaseB3 & 0xffff));
                    byte[] realBytesB3 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB3 = buildDataFromBytes(realBytesB3);
                    startAdvertising(applySettingsAndData(call, dataB3), dataB3);
                    result.b(true);
                    break;

                case "blevbBinding":
                    ensureAdvertiser(result);
                    Number idB2 = call.a("var1");
                    int typeB2 = call.a("type");
                    int statusB2 = call.a("var2");
                    boolean flagB2 = call.a("flag");
                    bytes = ToolV3.blevbBinding(typeB2, idB2.longValue(), statusB2, flagB2);
                    byte[] realBytesB2 = Arrays.copyOfRange(bytes, 5, 31);
                    AdvertiseData dataB2 = buildDataFromBytes(realBytesB2);

                    startAdvertising(applySettingsAndData(call, dataB2), dataB2);
                    result.b(true);
                    break;


                // Needs no advertiser and reaches ToolV3 directly; like every other case except
                // "isAvailable", it is only reached when an adapter exists.
                case "blevbGetLibVersion":
                    result.b(ToolV3.blevbGetLibVersion());
                    break;

                case "open":
                    Intent openBle = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (activity != null){
                        // 80 is the request code the activity result would carry.
                        activity.startActivityForResult(openBle,80);
                    }
                    Log.i("BlePlugin", "onMethodCall: startActivityForResult下一行");
                    result.b(null);
                    break;

                case "isOn":
                    // adapter cannot be null here, because the check at the top of d has already
                    // rejected that case.
                    result.b(adapter.isEnabled());
                    break;
                case "isAvailable":
                    // The only case that runs with a null adapter, and it then answers false.
                    result.b(adapter != null);
                    break;
                case "launch":
                    // Falls back to this app's own package when the call gives no "android_id";
                    // with no activity as well, packageName stays null and nothing is launched.
                    String packageName = call.a("android_id");
                    if (packageName == null && activity != null)
                        packageName = activity.getPackageName();
                    if (activity != null){
                        // Opens the store details page for packageName; the reply below is sent
                        // whether or not an activity was present.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    result.b(null);
                    break;
                case "xiaomi":
                    // Pins a market: details URI to a single store app with setPackage and starts
                    // it with FLAG_ACTIVITY_NEW_TASK.
                    if (activity != null){
                        packageName = activity.getPackageName();
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("com.xiaomi.market");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                    result.b(null);
                    break;
                case "huawei":
                    if (activity != null){
                        packageName = activity.getPackageName();
                        // Here the package name travels as the "APP_PACKAGENAME" extra of an
                        // action-string intent, not inside a URI.
                        Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                        intent.setPackage("com.huawei.appmarket");
                        intent.putExtra("APP_PACKAGENAME",packageName);
                        activity.startActivity(intent);
                    }
                    result.b(null);
                    break;
                case "startAdvertising":
                    ensureAdvertiser(result);
                    // Builds the same settings as applySettingsAndData, but here the UUID list
                    // from "data" is the only source of advertise data.
                    Integer duration = call.a("duration");
                    settings = new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setTimeout(duration)
                            .setConnectable(true)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .build();

                    AdvertiseData data = buildUuidData(call);

                    // Both slots hold the same data, so every pass of the burst advertises
                    // identical UUIDs.
                    startAdvertising(data,data);
                    result.b(true);

                    break;
                case "stopAdvertising":
                    // Ends the loop's burst too, or its next pass would start advertising again.
                    retryCount = 20;
                    // advertiser is still null if Bluetooth was never on at setup or at any
                    // advertising call, and then only the counter reset takes effect.
                    if (advertiser != null){
                        advertiser.stopAdvertising(restartCallback);
                        advertiser.stopAdvertising(silentCallback);
                    }
                    result.b(true);
                    break;
                default:
                    result.c();
                    break;
            }
        }
    }

    /**
     * Every start result, success or failure, triggers a second start of the same slot under
     * silentCallback, so two advertising sets can run side by side during a pass.
     */
    class RestartAdvertiseCallback extends AdvertiseCallback{
        /**
         * Every start result, failure included, leads to the second start. The slot is chosen from
         * retryCount at callback time, which may already differ from the pass that made the first
         * start.
         */
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiser.startAdvertising(settings, advertiseDataPair[retryCount % 2], 
            silentCallback);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiser.startAdvertising(settings, advertiseDataPair[retryCount % 2], silentCallback);
        }
    }

    /**
     * The adapter must be assigned before initAdvertiser, which returns at once when adapter is
     * null or disabled.
     */
    private void initPlugin(k2.c_2 binaryMessenger, Activity activity) {
        if (activity != null)
            this.activity = activity;
        this.channel = new j_2(binaryMessenger, "ble_plugin");
        this.channel.e(this);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        initAdvertiser();
    }


    private void initAdvertiser() {
        // Without an adapter, or with Bluetooth off, the advertiser and callbacks stay null.
        // ensureAdvertiser retries on the next advertise call.
        if (this.adapter == null || !this.adapter.isEnabled()) return;
        this.advertiser = adapter.getBluetoothLeAdvertiser();
        restartCallback = new RestartAdvertiseCallback();
        silentCallback = new SilentAdvertiseCallback();
        // This 2000 ms timeout applies only until the first advertising call, which replaces
        // settings with its own "duration".
        this.settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(2000)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
    }

    /**
     * Retries setup when no advertiser exists yet; if Bluetooth is still off, advertiser stays
     * null and the caller goes on to store data and wake the loop.
     */
    private void ensureAdvertiser(j_2.d_2 result){
        if (this.advertiser == null) initAdvertiser();
    }

    /**
     * The slots are written before the counter reset and the signal, so the loop never runs a pass
     * on the previous request's data.
     */
    private void startAdvertising(AdvertiseData data, AdvertiseData alternateData){
        this.advertiseDataPair[0] = data;
        this.advertiseDataPair[1] = alternateData;
        // start the loop thread again if it is not running
        if (this.thread == null || !this.thread.isAlive()){
            this.thread = new AdvertiseLoopThread();
            this.thread.start();
        }
        // Resetting while a burst is in progress restarts the count, so a full 20 passes follow
        // the newest request.
        this.retryCount = 0;
        notifySignal();
    }

    private void waitForSignal() {
        synchronized (lock){
            try {
                // The loop's test is made again under the lock, so a burst requested since the loop
                // checked is not missed. Waits without a timeout; only notifySignal or an interrupt
                // ends the wait.
                if (retryCount >= 20 || !adapter.isEnabled()) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * notify wakes a single waiter; the loop thread is the only code that waits on lock, through
     * waitForSignal.
     */
    private void notifySignal(){
        synchronized (lock){
            lock.notify();
        }
    }
}
