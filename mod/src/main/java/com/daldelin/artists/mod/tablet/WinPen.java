/*
 * Tracks stylus state on Windows from two sources and merges it into a pressure value and a
 * client-space position. install hooks the calling thread's message retrieval, and onMessage hands
 * each removed pointer message to pointer(). pointer() stores pen flags, pressure and position in
 * static fields, which the accessors read only while the last sample is fresh. Wintab is a
 * fallback: openWintab needs the window handle set by install, pollWintab keeps the newest packet,
 * and both give way to Windows Ink for good once any pen message has been seen.
 */
package com.daldelin.artists.mod.tablet;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pressure, tip-contact and client-space position of the stylus on Windows, read through
 * Windows Ink with Wintab as the fallback.
 *
 * <p>The hook callback touches only primitives and preallocated buffers.
 */
final class WinPen {

    private WinPen() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinArtists/Tablet");

    /** How fresh a Windows Ink sample must be. */
    private static final long INK_FRESH_NANOS = 400_000_000L;

    /** How fresh the last Wintab sample must be. */
    private static final long WINTAB_FRESH_NANOS = 250_000_000L;

    // ---- Windows Ink ----
    private static Pointer hwnd;
    /**
     * Non-null once the hook is installed; install returns at once after that.
     */
    private static Pointer hook;
    /**
     * Holds the callback strongly so JNA does not release it while the hook is live.
     */
    private static WinApi.GetMsgProc proc;
    /**
     * 128 bytes leaves room for the 120-byte POINTER_PEN_INFO.
     */
    private static final Memory PEN_INFO = new Memory(128);
    private static final Memory POINT = new Memory(8);
    private static final IntByReference TYPE = new IntByReference();

    /**
     * Only ever set to true, so once set it permanently stops openWintab from opening a context.
     */
    private static boolean penSeen;
    private static boolean inkInRange;
    private static boolean inkContact;
    /**
     * -1 means the last pen sample carried no pressure.
     */
    private static int inkPressure = -1;
    private static int inkX;
    private static int inkY;
    private static long inkAt;

    // ---- Wintab fallback ----
    private static WinApi.Wintab wintab;
    private static Pointer wintabContext;
    private static Memory packets;
    /**
     * Divisor in pressure(); it is kept at 1 or more so it can never be zero.
     */
    private static int wintabMax = 1;
    private static int wintabPressure = -1;
    private static long wintabAt;
    /**
     * Once true, openWintab never retries.
     */
    private static boolean wintabFailed;

    /**
     * Installs the Windows Ink message hook and sets the tablet pen service property on the
     * window to disable its gestures.
     */
    static void install(long glfwWindow) {
        if (hook != null || !WinApi.windows()) return;
        try {
            hwnd = new Pointer(org.lwjgl.glfw.GLFWNativeWin32.glfwGetWin32Window(glfwWindow));
            com.sun.jna.WString property = new com.sun.jna.WString("MicrosoftTabletPenServiceProperty");
            WinApi.Kernel32.INSTANCE.GlobalAddAtomW(property);
            // The property name is the window-property key, and the gesture-disable value is the
            // data stored under it.
            WinApi.User32.INSTANCE.SetPropW(hwnd, property, new Pointer(WinApi.TABLET_DISABLE_GESTURES));
            proc = WinPen::onMessage;
            // The hook covers only the calling thread, so install must run on the thread that
            // pumps this window's messages. A null module handle is what a thread-local hook
            // takes.
            hook = WinApi.User32.INSTANCE.SetWindowsHookExW(WinApi.WH_GETMESSAGE, proc, null,
                    WinApi.Kernel32.INSTANCE.GetCurrentThreadId());
            if (hook == null) LOG.warn("[tablet] Windows Ink hook was not installed; pressure only via Wintab");
        } catch (Throwable t) {
            LOG.warn("[tablet] Windows Ink unavailable: {}", t.toString());
        }
    }

    private static long onMessage(int code, long wParam, Pointer msg) {
        try {
            // For WH_GETMESSAGE, wParam equals PM_REMOVE only when the message is removed from the
            // queue, so peeks that leave a message queued are not counted twice. On Win64 the MSG
            // struct holds the message id at offset 8 and its wParam at offset 16.
            if (code >= 0 && wParam == WinApi.PM_REMOVE && msg != null) {
                int message = msg.getInt(8);
                if (message >= WinApi.WM_POINTERUPDATE && message <= WinApi.WM_POINTERLEAVE) {
                    pointer(message, msg.getLong(16));
                }
            }
        } catch (Throwable ignored) {
        }
        // Every message is passed on to the next hook, including ones that were ignored or failed
        // above.
        return WinApi.User32.INSTANCE.CallNextHookEx(hook, code, wParam, msg);
    }

    private static void pointer(int message, long wParam) {
        // The low 16 bits of a pointer message's wParam are the pointer id.
        int id = (int) (wParam & 0xFFFF);
        WinApi.User32 user = WinApi.User32.INSTANCE;
        // Touch and mouse pointers return here and leave the stored pen state untouched.
        if (!user.GetPointerType(id, TYPE) || TYPE.getValue() != WinApi.PT_PEN) return;
        if (!user.GetPointerPenInfo(id, PEN_INFO)) return;
        // Reads the pointer flags, which sit at offset 12 of the POINTER_INFO that opens
        // POINTER_PEN_INFO.
        int flags = PEN_INFO.getInt(12);
        penSeen = true;
        inkAt = System.nanoTime();
        // A leave message always clears both range and contact, whatever the flags say.
        inkInRange = message != WinApi.WM_POINTERLEAVE
                && (flags & WinApi.POINTER_FLAG_INRANGE) != 0;
        inkContact = inkInRange && (flags & WinApi.POINTER_FLAG_INCONTACT) != 0;
        // Pressure at offset 104 is used only when the pen mask at offset 100 has its pressure bit
        // set.
        inkPressure = (PEN_INFO.getInt(100) & WinApi.PEN_MASK_PRESSURE) != 0 ? PEN_INFO.getInt(104) : -1;
        // POINTER_INFO.ptPixelLocation, in screen pixels
        POINT.setInt(0, PEN_INFO.getInt(32));
        POINT.setInt(4, PEN_INFO.getInt(36));
        // If the conversion fails, inkX and inkY keep their previous values.
        if (hwnd != null && user.ScreenToClient(hwnd, POINT)) {
            inkX = POINT.getInt(0);
            inkY = POINT.getInt(4);
        }
    }

    static boolean penSeen() {
        return penSeen;
    }

    static boolean inkActive() {
        // For example, a sample 300 ms old counts as active and one 500 ms old does not. The
        // nanoTime difference is used rather than a direct comparison of the two times.
        return inkInRange && System.nanoTime() - inkAt < INK_FRESH_NANOS;
    }

    static boolean inkContact() {
        return inkActive() && inkContact;
    }

    static int inkX() {
        return inkX;
    }

    static int inkY() {
        return inkY;
    }

    /**
     * @return 0..1, or -1 when no Windows pen API currently carries pressure.
     */
    static double pressure() {
        if (inkActive() && inkPressure >= 0) {
            // Windows Ink reports pressure on a 0..1024 scale, so 512 gives 0.5; min clamps
            // anything above the top.
            return Math.min(1.0, inkPressure / 1024.0);
        }
        if (wintabContext != null && wintabPressure >= 0
                && System.nanoTime() - wintabAt < WINTAB_FRESH_NANOS) {
            // For example, a raw value of 512 with wintabMax 1023 gives about 0.5. A Wintab sample
            // older than 250 ms falls through to -1.
            return Math.min(1.0, (double) wintabPressure / wintabMax);
        }
        return -1;
    }

    /**
     * @return "Windows Ink" / "Wintab" / a reason describing why neither works.
     */
    static String source() {
        // Checks sources in the same order as pressure(), but names Wintab whenever a context is
        // open, even if its samples are stale.
        if (inkActive() && inkPressure >= 0) return "Windows Ink";
        if (wintabContext != null) return "Wintab";
        // The fallback text depends only on whether a pen message has ever been seen.
        return penSeen ? "Windows Ink (перо не на планшете)" : "нет";
    }

    // ---- Wintab ----

    static void openWintab() {
        // hwnd is null until install has resolved the window.
        if (wintabContext != null || wintabFailed || hwnd == null) return;
        // Wintab is only opened while no Windows Ink pen message has been seen.
        if (penSeen) return;
        try {
            if (wintab == null) wintab = WinApi.loadWintab();
            if (wintab == null) { wintabFailed = true; return; }
            Memory log = new Memory(1024);
            log.clear();
            // WTInfoW returns the number of bytes it wrote into the 1024-byte buffer; fewer than
            // LOGCONTEXT_SIZE means there is no usable default system context.
            if (wintab.WTInfoW(WinApi.WTI_DEFSYSCTX, 0, log) < WinApi.LOGCONTEXT_SIZE) {
                wintabFailed = true;
                return;
            }
            // Overwrites the context name, which is the first field of LOGCONTEXTW.
            log.setWideString(0, "DaldelinArtists");
            // CXO_SYSTEM: the context also drives the system cursor
            log.setInt(WinApi.LC_OPTIONS, log.getInt(WinApi.LC_OPTIONS) | 0x0001);
            int data = WinApi.PK_BUTTONS | WinApi.PK_NORMAL_PRESSURE;
            log.setInt(WinApi.LC_PKT_DATA, data);
            // Mode 0 asks for every selected packet field as an absolute value.
            log.setInt(WinApi.LC_PKT_MODE, 0);
            log.setInt(WinApi.LC_MOVE_MASK, data);
            Memory axis = new Memory(32);
            axis.clear();
            int device = log.getInt(WinApi.LC_DEVICE);
            // The device's category is WTI_DEVICES plus its index, and DVC_NPRESSURE fills an axis
            // whose maximum is at offset 4. If the query fails, wintabMax keeps its previous
            // value.
            if (wintab.WTInfoW(WinApi.WTI_DEVICES + device, WinApi.DVC_NPRESSURE, axis) > 0) {
                wintabMax = Math.max(1, axis.getInt(4));
            }
            wintabContext = wintab.WTOpenW(hwnd, log, true);
            if (wintabContext == null) {
                wintabFailed = true;
                LOG.info("[tablet] Wintab context refused");
                return;
            }
            // Tries queue sizes of 64, 32, 16 and 8 in turn; if all are refused, the driver's
            // default queue is kept.
            for (int size = 64; size >= 8; size /= 2) {
                if (wintab.WTQueueSizeSet(wintabContext, size)) break;
            }
            // 64 packets of 8 bytes each give 512 bytes, matching the maximum count that
            // pollWintab requests.
            packets = new Memory(WinApi.PACKET_SIZE * 64);
        } catch (Throwable t) {
            wintabFailed = true;
            wintabContext = null;
            LOG.warn("[tablet] Wintab unavailable: {}", t.toString());
        }
    }

    /** Wintab reports a device; the binding is the one openWintab then uses. */
    static boolean wintabDevice() {
        // Loads the binding lazily into the same field that openWintab uses.
        if (wintab == null) wintab = WinApi.loadWintab();
        if (wintab == null) return false;
        Memory devices = new Memory(4);
        devices.clear();
        // The device count is the int at offset 0, and it counts only if WTInfoW reports that it
        // wrote data.
        return wintab.WTInfoW(WinApi.WTI_INTERFACE, WinApi.IFC_NDEVICES, devices) > 0 && devices.getInt(0) > 0;
    }

    static void closeWintab() {
        if (wintabContext == null) return;
        try { wintab.WTClose(wintabContext); } catch (Throwable ignored) {
        }
        wintabContext = null;
        // Clearing the pressure stops pressure() from reusing a stale Wintab value.
        wintabPressure = -1;
    }

    /**
     * Reads up to 64 queued packets and keeps only the newest sample.
     */
    static void pollWintab() {
        if (wintabContext == null) return;
        // Windows Ink takes over as soon as it is active
        if (inkActive()) {
            // inkActive implies that penSeen is true, so after this close openWintab will never
            // reopen Wintab.
            closeWintab();
            return;
        }
        try {
            int n = wintab.WTPacketsGet(wintabContext, 64, packets);
            if (n <= 0) return;
            // For example, n = 3 gives offset 16: buttons are read at 16 and pressure at 20.
            long last = (long) (n - 1) * WinApi.PACKET_SIZE;
            // Bit 0 of the buttons field counts as tip contact; without it the stored pressure is
            // 0.
            boolean tip = (packets.getInt(last) & 1) != 0;
            wintabPressure = tip ? packets.getInt(last + 4) : 0;
            wintabAt = System.nanoTime();
        } catch (Throwable t) {
            // stop polling and leave pressure to Windows Ink or the mouse
            LOG.warn("[tablet] Wintab polling stopped: {}", t.toString());
            closeWintab();
            // Marks the failure as permanent, so openWintab will not reopen Wintab.
            wintabFailed = true;
        }
    }
}
