// Stand-in for the furniture mod's ClientPiece: only the sub-key of a piece.
package com.daldelin.furniture.client;

public final class ClientPiece {
    private ClientPiece() {
    }

    /** Bits 2-4 of the rotation above the offset byte. */
    public static int subKeyOf(byte rotation, byte offset) {
        return ((rotation >> 2) & 7) << 8 | (offset & 0xFF);
    }
}
