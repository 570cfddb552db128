package com.daldelin.artists.mod.tablet;

import com.daldelin.artists.common.StrokePoint;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/**
 * The drawing input: the use key, or the tablet pen through the pen screen, with its pressure and
 * the ray under its cursor.
 */
public final class Tablet {
    /** The server's pressure feature; without it every sample has full pressure. */
    private static boolean pressureSupported;

    private Tablet() {
    }

    /**
     * Each tick installs the Windows Ink hook once there is a window (a no-op off Windows or once
     * installed) and polls Wintab while the pen screen is open.
     */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.method_22683() != null) WinPen.install(client.method_22683().method_4490());
            if (penActive(client)) WinPen.pollWintab();
        });
    }

    public static void setPressureSupported(boolean supported) {
        pressureSupported = supported;
    }

    public static boolean penActive(class_310 client) {
        return client.field_1755 instanceof PenModeScreen;
    }

    /** The pen screen's contact while it is open, else the use key. */
    public static boolean held(class_310 client) {
        return client.field_1755 instanceof PenModeScreen pen ? pen.down() : client.field_1690.field_1904.method_1434();
    }

    /** 1..255: the pen's pressure when the server takes pressure and a pen reports one, else full. */
    public static int pressure(class_310 client) {
        double pressure = pressureSupported ? WinPen.pressure() : -1;
        if (pressure < 0) return StrokePoint.FULL;
        return Math.max(1, (int) Math.round(pressure * StrokePoint.FULL));
    }

    /** A tablet pen is reporting now, through Windows Ink or Wintab, or has been seen or is attached. */
    public static boolean wantsPen() {
        return WinPen.inkActive() || WinPen.pressure() >= 0 || WinPen.penSeen() || tabletAttached();
    }

    /**
     * A pen-type pointer device, a HID pen digitizer among the raw input devices, or a Wintab
     * device; none off Windows or when a call fails.
     */
    private static boolean tabletAttached() {
        if (!WinApi.windows()) return false;
        try {
            return pointerPen(WinApi.User32.INSTANCE) || rawInputPen(WinApi.User32.INSTANCE) || WinPen.wintabDevice();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean pointerPen(WinApi.User32 user) {
        IntByReference count = new IntByReference();
        if (!user.GetPointerDevices(count, null) || count.getValue() <= 0) return false;
        Memory devices = new Memory((long) count.getValue() * WinApi.POINTER_DEVICE_INFO);
        if (!user.GetPointerDevices(count, devices)) return false;
        for (int i = 0; i < count.getValue(); i++) {
            // pointerDeviceType follows the 4-byte orientation, padded to 8, and the 8-byte handle.
            int type = devices.getInt((long) i * WinApi.POINTER_DEVICE_INFO + 16);
            if (type == WinApi.POINTER_DEVICE_TYPE_INTEGRATED_PEN || type == WinApi.POINTER_DEVICE_TYPE_EXTERNAL_PEN) return true;
        }
        return false;
    }

    private static boolean rawInputPen(WinApi.User32 user) {
        IntByReference count = new IntByReference();
        if (user.GetRawInputDeviceList(null, count, WinApi.RAW_DEVICE_ENTRY) != 0 || count.getValue() <= 0) return false;
        Memory list = new Memory((long) count.getValue() * WinApi.RAW_DEVICE_ENTRY);
        int n = user.GetRawInputDeviceList(list, count, WinApi.RAW_DEVICE_ENTRY);
        Memory info = new Memory(WinApi.RID_DEVICE_INFO);
        for (int i = 0; i < n; i++) {
            // Each entry is the device handle, then its type at byte 8.
            if (list.getInt((long) i * WinApi.RAW_DEVICE_ENTRY + 8) != WinApi.RIM_TYPEHID) continue;
            info.clear();
            info.setInt(0, WinApi.RID_DEVICE_INFO);
            IntByReference size = new IntByReference(WinApi.RID_DEVICE_INFO);
            if (user.GetRawInputDeviceInfoW(list.getPointer((long) i * WinApi.RAW_DEVICE_ENTRY),
                    WinApi.RIDI_DEVICEINFO, info, size) <= 0) continue;
            // The HID usage page sits at byte 20 and the usage at 22: 0x0D digitizer, 0x02 pen.
            if (info.getShort(20) == 0x0D && info.getShort(22) == 0x02) return true;
        }
        return false;
    }

    public static void enter(class_310 client) {
        if (!penActive(client)) client.method_1507(new PenModeScreen());
    }

    public static boolean inkActive() {
        return WinPen.inkActive();
    }

    public static boolean inkContact() {
        return WinPen.inkContact();
    }

    static void penOpened() {
        WinPen.openWintab();
    }

    static void penClosed() {
        WinPen.closeWintab();
    }

    /**
     * The unit direction from the camera through the cursor (the Windows Ink position while ink is
     * active, else the mouse's), from the camera's yaw and pitch and the vertical field of view;
     * null while the window has no size.
     */
    public static class_243 rayDirection(class_310 client) {
        class_1041 window = client.method_22683();
        int width = window.method_4480();
        int height = window.method_4507();
        if (width <= 0 || height <= 0) return null;
        boolean ink = WinPen.inkActive();
        double x = ink ? WinPen.inkX() : client.field_1729.method_1603();
        double y = ink ? WinPen.inkY() : client.field_1729.method_1604();
        double tan = Math.tan(Math.toRadians(client.field_1690.method_41808().method_41753()) / 2);
        double right = (2 * x / width - 1) * tan * width / height;
        double up = (1 - 2 * y / height) * tan;
        class_4184 camera = client.field_1773.method_19418();
        double yaw = Math.toRadians(camera.method_19330());
        double pitch = Math.toRadians(camera.method_19329());
        // Forward as Minecraft looks (yaw 0 faces +z, pitch 90 faces down); right and up follow it.
        class_243 forward = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        class_243 rightAxis = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));
        class_243 upAxis = new class_243(-Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch));
        return forward.method_1019(rightAxis.method_1021(right)).method_1019(upAxis.method_1021(up)).method_1029();
    }
}
