package com.alllink.encodelib;

/**
 * Small working replacement of the vendor's encoder, which is not served: each command becomes a
 * 31-byte frame. Bytes 0 to 4 are a header (byte 0 counts the bytes that follow), then come the
 * command byte, the type, the id's low four bytes, and each further argument in order as two bytes
 * (a boolean as 1 or 0), zeros after.
 */
public final class ToolV3 {
    private ToolV3() {
    }

    public static String blevbGetLibVersion() {
        return "ToolV3 stand-in 1.0";
    }

    public static byte[] blevbRgbSwitch(int type, long id, int color, int brightness, int supplementary, int interval) {
        return frame(0xB5, type, id, color, brightness, supplementary, interval);
    }

    public static byte[] blevbRgbAuto(int type, long id, int onOff, boolean flag) {
        return frame(0x4A, type, id, onOff, bit(flag));
    }

    public static byte[] blevbRgbOnOff(int type, long id, int onOff, int opened) {
        return frame(0x4B, type, id, onOff, opened);
    }

    public static byte[] blevbLampOnOff(int type, long id, int onOff, boolean flag) {
        return frame(0x67, type, id, onOff, bit(flag));
    }

    public static byte[] blevbAidOnOff(int type, long id, int onOff, boolean flag) {
        return frame(0x64, type, id, onOff, bit(flag));
    }

    public static byte[] blevbGenericOnOff(int type, long id, int onOff, boolean flag) {
        return frame(0x42, type, id, onOff, bit(flag));
    }

    public static byte[] blevbWarmOnOff(int type, long id, int onOff, int supplementary, boolean flag) {
        return frame(0x41, type, id, onOff, supplementary, bit(flag));
    }

    public static byte[] blevbDimmingNight(int type, long id, int dimming) {
        return frame(0x40, type, id, dimming);
    }

    public static byte[] blevbDimming(int type, long id, int onOff, int brightness, int supplementary) {
        return frame(0x3F, type, id, onOff, brightness, supplementary);
    }

    public static byte[] blevbSwingOnOff(int type, long id, int direction, boolean flag) {
        return frame(0x46, type, id, direction, bit(flag));
    }

    public static byte[] blevbWindDircOnOff(int type, long id, int direction, boolean flag) {
        return frame(0x5E, type, id, direction, bit(flag));
    }

    public static byte[] blevbVentilation(int type, long id, int status, short state) {
        return frame(0x5D, type, id, status, state);
    }

    public static byte[] blevbFanMode(int type, long id, int windLevel, short state) {
        return frame(0x04, type, id, windLevel, state);
    }

    public static byte[] blevbTimingClose(int type, long id, int time, int disorder) {
        return frame(0x07, type, id, time, disorder);
    }

    public static byte[] blevbFanSwayOnOff(int type, long id, int status, int onOff) {
        return frame(0x06, type, id, status, onOff);
    }

    public static byte[] blevbFanSpeed(int type, long id, int windLevel, short state, short supplementary) {
        return frame(0x05, type, id, windLevel, state, supplementary);
    }

    public static byte[] blevbTemperature(int type, long id, int state, short temperature, short temperatureBase) {
        return frame(0x03, type, id, state, temperature, temperatureBase);
    }

    public static byte[] blevbBinding(int type, long id, int status, boolean flag) {
        return frame(0x02, type, id, status, bit(flag));
    }

    private static int bit(boolean flag) {
        return flag ? 1 : 0;
    }

    private static byte[] frame(int command, int type, long id, int... args) {
        byte[] frame = new byte[31];
        frame[0] = 30;
        frame[5] = (byte) command;
        frame[6] = (byte) type;
        for (int i = 0; i < 4; i++) frame[7 + i] = (byte) (id >>> (24 - 8 * i));
        for (int i = 0; i < args.length; i++) {
            frame[11 + 2 * i] = (byte) (args[i] >>> 8);
            frame[12 + 2 * i] = (byte) args[i];
        }
        return frame;
    }
}
