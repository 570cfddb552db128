/*
 * Declares the Windows constants, structure offsets and JNA bindings that the stylus code reads
 * and writes through raw memory. The user32 and kernel32 bindings load when their INSTANCE field
 * is first touched. The Wintab binding is loaded only by loadWintab, from the System32 folder
 * under SystemRoot. windows() is the platform check that callers run before touching any of these
 * bindings.
 */
package com.daldelin.artists.mod.tablet;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Windows native interfaces, bound lazily.
 */
final class WinApi {

    private WinApi() {
    }

    static final int RIM_TYPEHID = 2;
    static final int RIDI_DEVICENAME = 0x20000007;
    static final int RIDI_DEVICEINFO = 0x2000000b;
    static final int RAW_DEVICE_ENTRY = 16;
    static final int RID_DEVICE_INFO = 32;

    // POINTER_DEVICE_TYPE values
    static final int POINTER_DEVICE_TYPE_INTEGRATED_PEN = 0x00000001;
    static final int POINTER_DEVICE_TYPE_EXTERNAL_PEN = 0x00000002;

    // POINTER_DEVICE_INFO (1080 B total on Win64), GetPointerDevices array stride
    static final int POINTER_DEVICE_INFO = 1080;

    // SetWindowsHookEx / messages
    static final int WH_GETMESSAGE = 3;
    static final int PM_REMOVE = 0x0001;
    static final int WM_POINTERUPDATE = 0x0245;
    /**
     * Callers treat every message from WM_POINTERUPDATE through WM_POINTERLEAVE inclusive as a
     * pointer message.
     */
    static final int WM_POINTERLEAVE = 0x024A;

    // pointer type, POINTER_INFO flags and pen mask bits
    static final int PT_PEN = 3;
    static final int POINTER_FLAG_INRANGE = 0x00000002;
    static final int POINTER_FLAG_INCONTACT = 0x00000004;
    static final int PEN_MASK_PRESSURE = 0x00000001;

    // POINTER_PEN_INFO size and the tablet pen service property value
    static final int POINTER_PEN_INFO = 120;
    /**
     * Passed to SetPropW as the handle value itself, not as the address of a buffer.
     */
    static final long TABLET_DISABLE_GESTURES = 0x10019L;

    // WTInfo categories
    static final int WTI_INTERFACE = 1;
    static final int IFC_NDEVICES = 4;
    static final int WTI_DEFSYSCTX = 4;
    static final int WTI_DEVICES = 100;
    static final int DVC_NAME = 1;
    static final int DVC_NPRESSURE = 15;
    static final int CXO_SYSTEM = 1;
    static final int PK_BUTTONS = 0x0040;
    static final int PK_NORMAL_PRESSURE = 0x0400;

    interface User32 extends StdCallLibrary {
        /**
         * Native.load throws if the library cannot be bound, so the first touch of INSTANCE can
         * fail; WinPen.install catches Throwable around it.
         */
        User32 INSTANCE = Native.load("user32", User32.class);

        int GetRawInputDeviceList(Pointer pRawInputDeviceList, IntByReference puiNumDevices, int cbSize);

        int GetRawInputDeviceInfoW(Pointer hDevice, int uiCommand, Pointer pData, IntByReference pcbSize);

        boolean GetPointerDevices(IntByReference deviceCount, Pointer pointerDevices);

        boolean GetPointerType(int pointerId, IntByReference pointerType);

        boolean GetPointerPenInfo(int pointerId, Pointer penInfo);

        boolean ScreenToClient(Pointer hWnd, Pointer lpPoint);

        Pointer SetWindowsHookExW(int idHook, GetMsgProc lpfn, Pointer hMod, int dwThreadId);

        long CallNextHookEx(Pointer hhk, int nCode, long wParam, Pointer lParam);

        boolean SetPropW(Pointer hWnd, WString lpString, Pointer hData);
    }

    interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        int GetCurrentThreadId();

        short GlobalAddAtomW(WString string);
    }

    /**
     * JNA only keeps a callback alive while Java holds a strong reference to it, so an installed
     * hook procedure must stay reachable; WinPen keeps it in a static field.
     */
    interface GetMsgProc extends StdCallLibrary.StdCallCallback {
        long callback(int nCode, long wParam, Pointer lParam);
    }

    /**
     * Has no INSTANCE field, so nothing loads Wintab32 until loadWintab is called.
     */
    interface Wintab extends StdCallLibrary {
        int WTInfoW(int category, int index, Pointer output);

        Pointer WTOpenW(Pointer hWnd, Pointer lpLogCtx, boolean enable);

        boolean WTClose(Pointer hCtx);

        int WTPacketsGet(Pointer hCtx, int cMaxPkts, Pointer packets);

        boolean WTQueueSizeSet(Pointer hCtx, int size);
    }

    static boolean windows() {
        // A missing os.name property falls back to the empty string, which yields false.
        return System.getProperty("os.name", "")
                .toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    }

    /**
     * Returns null when SystemRoot is unset or the DLL is not a regular file. Native.load can
     * still throw if the file exists but does not bind.
     */
    static Wintab loadWintab() {
        String root = System.getenv("SystemRoot");
        if (root == null) return null;
        java.nio.file.Path dll = java.nio.file.Path.of(root, "System32", "Wintab32.dll");
        if (!java.nio.file.Files.isRegularFile(dll)) return null;
        return Native.load(dll.toString(), Wintab.class);
    }

    // LOGCONTEXTW / PACKET field offsets
    static final int LOGCONTEXT_SIZE = 212;
    /**
     * Byte offsets inside the LOGCONTEXTW buffer that openWintab patches. LOGCONTEXT_SIZE is the
     * minimum byte count WTInfoW must report for that buffer to count as filled.
     */
    static final int LC_OPTIONS = 80;
    static final int LC_DEVICE = 96;
    static final int LC_PKT_DATA = 104;
    static final int LC_PKT_MODE = 108;
    static final int LC_MOVE_MASK = 112;
    /**
     * Each packet is two 4-byte fields: buttons at offset 0 and normal pressure at offset 4.
     * pollWintab reads them in that order.
     */
    static final int PACKET_SIZE = 8;
}
