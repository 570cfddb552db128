/*
 * Tests HeldChunks, which holds mounts and palettes keyed by chunk until the client can use them.
 * A full chunk list marks the held entry complete and replaces what was there, keeping palettes
 * only for mounts still listed. Single mounts build a partial entry, and take removes an entry
 * once. Entries older than TTL_MS are dropped, and at most MAX_CHUNKS entries are kept, oldest
 * first out.
 */
package com.daldelin.artists.mod.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.CanvasSize;
import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.mod.client.ClientMount;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Mount lists and palettes held for chunks that are not loaded. */
class HeldChunksTest {
    private static final PaletteState PALETTE;

    static {
        List<PaletteState.Daub> slots = new ArrayList<>(PaletteState.emptySlots());
        // Only slot 0 holds a daub, so PALETTE differs from PaletteState.EMPTY.
        slots.set(0, new PaletteState.Daub(0xFF0000FF, 3, 1));
        PALETTE = new PaletteState(slots, null, 0);
    }

    private static ClientMount mount() {
        return new ClientMount(UUID.randomUUID(), 0, (byte) 0, (byte) 0, (byte) 0, CanvasSize.SMALL_SQUARE, 0, false, false);
    }

    @Test
    void aChunkListReplacesWhatWasHeldAndKeepsPalettesOfMountsStillListed() {
        HeldChunks held = new HeldChunks();
        ClientMount a = mount();
        ClientMount b = mount();
        // The last argument is the time in milliseconds, used for expiry and age order.
        held.chunk(1, List.of(a, b), 0);
        // palette returns true only when some held list contains that painting's mount.
        assertTrue(held.palette(a.paintingId(), PALETTE));
        assertTrue(held.palette(b.paintingId(), PALETTE));
        assertFalse(held.palette(UUID.randomUUID(), PALETTE), "no list holds it");
        // The new list drops b, so b's palette goes with it while a's stays.
        held.chunk(1, List.of(a), 10);
        HeldChunks.Held taken = held.take(1, 20);
        // Because the entry came from a whole chunk list, it is marked complete.
        assertTrue(taken.complete);
        assertEquals(List.of(a), List.copyOf(taken.mounts.values()));
        assertEquals(PALETTE, taken.palettes.get(a.paintingId()));
        assertNull(taken.palettes.get(b.paintingId()));
        assertNull(held.take(1, 20), "taken once");

        held.chunk(2, List.of(a), 0);
        // An empty list removes the chunk instead of holding an empty entry.
        held.chunk(2, List.of(), 0);
        assertEquals(0, held.size(), "an empty list clears the chunk");
    }

    @Test
    void singleMountsMakeAPartialListAndUnmountsEmptyIt() {
        HeldChunks held = new HeldChunks();
        ClientMount a = mount();
        held.mount(3, a, 0);
        held.palette(a.paintingId(), PALETTE);
        // Storing EMPTY removes the palette held for the painting.
        held.palette(a.paintingId(), PaletteState.EMPTY);
        HeldChunks.Held partial = held.take(3, 0);
        // A single mount does not make a complete list.
        assertFalse(partial.complete);
        assertTrue(partial.palettes.isEmpty(), "an empty palette drops the held one");

        held.mount(3, a, 0);
        // Unmounting by painting id removes the only mount, so the chunk entry goes too.
        held.unmount(a.paintingId());
        assertEquals(0, held.size());
    }

    @Test
    void heldListsExpireAndTheOldestGoFirst() {
        HeldChunks held = new HeldChunks();
        held.chunk(1, List.of(mount()), 0);
        // A list older than TTL_MS cannot be taken.
        assertNull(held.take(1, HeldChunks.TTL_MS + 1));
        held.mount(2, mount(), 0);
        // The list from time 0 has expired by TTL_MS + 1, so the second mount starts a new list
        // instead of joining it.
        held.mount(2, mount(), HeldChunks.TTL_MS + 1);
        assertEquals(1, held.take(2, HeldChunks.TTL_MS + 1).mounts.size(), "an expired list starts afresh");

        // Holds MAX_CHUNKS + 1 lists, so key 0, the oldest, is dropped.
        for (long key = 0; key <= HeldChunks.MAX_CHUNKS; key++) held.chunk(key, List.of(mount()), 5);
        assertEquals(HeldChunks.MAX_CHUNKS, held.size());
        assertNull(held.take(0, 5));
        // All lists stamped at 5 are more than TTL_MS old by TTL_MS + 6, so they are trimmed
        // before the new one is added.
        held.chunk(1000, List.of(mount()), HeldChunks.TTL_MS + 6);
        assertEquals(1, held.size(), "stale lists are trimmed when a new one comes");
    }
}
