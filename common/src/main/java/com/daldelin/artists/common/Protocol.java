package com.daldelin.artists.common;

/** Wire constants shared by client and server: packet ids, feature bits, size caps and the
 *  protocol version both halves must agree on. */
public final class Protocol {
    public static final int VERSION = 8;

    /** Per-stroke point cap; also bounds rasterizing work. */
    public static final int MAX_STROKE_POINTS = 1024;

    /** Cap on one canvas snapshot. */
    public static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;
    /** Snapshot fragment size, kept under the packet cap. */
    public static final int SNAPSHOT_PART_BYTES = 24 * 1024;
    /** The mod's single plugin channel (both directions). */
    public static final String CHANNEL = "votiveartists:main";
    /** Per-packet size cap. */
    public static final int MAX_PACKET_BYTES = 30 * 1024;

    // C2S packet ids
    public static final int C2S_HANDSHAKE = 1;
    public static final int C2S_REQUEST_IMAGE = 2;
    public static final int C2S_STROKE = 3;
    public static final int C2S_BAKE = 4;
    public static final int C2S_CLOSE = 5;
    public static final int C2S_OPEN_CANVAS = 6;
    public static final int C2S_PALETTE_ACTION = 7;
    public static final int C2S_CHALK = 8;
    public static final int C2S_CLIENT_FEATURES = 9;

    /** Client feature bits sent with C2S_CLIENT_FEATURES. */
    public static final int CLIENT_FEATURE_SQUARE_BRUSH = 1;
    public static final int CLIENT_FEATURE_COLOR_CHALK = 2;
    public static final int CLIENT_FEATURE_CHALK_CASE = 4;
    public static final int CLIENT_FEATURE_BRUSH_EFFECTS = 8;
    public static final int CLIENT_FEATURE_CHALK_CHUNK_RESET = 16;

    public static final int C2S_CHALK_CASE = 10;
    public static final int CHALK_CASE_NEXT = 0;
    public static final int CHALK_CASE_PREV = 1;
    public static final int CHALK_CASE_TOOL = 255;
    public static final String CHALK_CASE_KEY = "votiveartists:chalk_case";
    public static final String BRUSH_CASE_TOOL_KEY = "votiveartists:brush_case_tool";
    public static final String BRUSH_CASE_KEY = "votiveartists:brush_case";
    public static final String BRUSH_CASE_ID = "votiveartists:id";
    public static final String BRUSH_CASE_NAME = "votiveartists:name";

    public static final int CHALK_DRAW = 0;
    public static final int CHALK_ERASE = 1;

    // S2C packet ids — numerically disjoint from C2S.
    public static final int S2C_REGISTRY   = 33;
    public static final int S2C_CHUNK      = 34;
    public static final int S2C_MOUNT      = 35;
    public static final int S2C_UNMOUNT    = 36;
    public static final int S2C_SNAPSHOT   = 37;
    public static final int S2C_OPEN       = 38;
    public static final int S2C_STROKE_ACCEPTED = 39;
    public static final int S2C_STROKE_REJECTED = 41;
    public static final int S2C_STATUS     = 40;
    public static final int S2C_FEATURES   = 42;
    public static final int S2C_PALETTE    = 43;
    public static final int S2C_CHALK      = 44;
    public static final int S2C_CHALK_TOOLS = 45;
    public static final int S2C_IMAGE_STATUS = 46;
    public static final int S2C_CHALK_CHUNK_RESET = 47;

    /** Server feature bits. */
    public static final int FEATURE_PALETTE = 1;
    public static final int FEATURE_CHALK = 2;
    public static final int FEATURE_IMAGE_QUEUE = 4;
    public static final int FEATURE_CHALK_CASE = 8;
    public static final int FEATURE_BRUSH_CASE = 16;
    public static final int FEATURE_PRESSURE = 32;
    public static final int FEATURE_SHAPED_CHALK = 64;

    /** Image status codes. */
    public static final int IMAGE_RETRY = 1;
    public static final int IMAGE_UNAVAILABLE = 2;
    public static final int IMAGE_REQUEST_RANGE = 160; // 0xa0
    public static final int IMAGE_SERVE_RANGE = 192;   // 0xc0

    /** Cap on the pixels carried by one chalk packet. */
    public static final int MAX_CHALK_PIXELS = 256;

    private Protocol() {}

    /** Whether a stroke of this medium and shape needs the client's brush-effects support. */
    public static boolean needsBrushEffects(Medium medium, BrushShape shape) {
        return medium == Medium.BLEND || shape.effect();
    }
}
