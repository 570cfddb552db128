/*
 * Feeds ChalkSync predictions, sends, server updates and chunk events. It records every face the
 * sync passes on to be applied. The first test pins when a server answer may overwrite a face the
 * player predicted. The second test covers faces that arrive for unloaded chunks and are held
 * until the chunk loads, expire or are forgotten. It also covers the cap on how many chunks are
 * held.
 */
package com.daldelin.artists.mod.chalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Server faces against predicted ones, and faces held for chunks not loaded. */
class ChalkSyncTest {
    /**
     * x is -1, so the face falls in chunk x -1 rather than 0, as the chunkKey check below
     * confirms.
     */
    private static final long POS = ChalkFace.pack(-1, 64, 5);
    private final List<Wire.ChalkUpdate> applied = new ArrayList<>();
    /**
     * The sync hands each face it decides to apply to this callback, so the list records the order
     * and count of applications.
     */
    private final ChalkSync sync = new ChalkSync(applied::add);

    private static Wire.ChalkUpdate face(long pos, int level) {
        byte[] grid = new byte[ChalkFace.BYTES];
        // A level of 0 leaves the grid all zero, which the sync treats as an emptied face.
        if (level > 0) ChalkFace.set(grid, 0, ChalkFace.WHITE, level);
        return new Wire.ChalkUpdate(pos, 2, grid);
    }

    @Test
    void aPredictedFaceTakesOnlyTheLatestAnswerOnceSettled() {
        sync.predict(POS, 2, 0);
        // Both answers come in one batch, and only the later one, at level 5, may be applied.
        sync.updates(List.of(face(POS, 3), face(POS, 5)), chunk -> true, 100);
        sync.settle(799, POS, 2, false);
        assertEquals(List.of(), applied);
        sync.settle(2_000, POS, 2, true);
        assertEquals(List.of(), applied, "never while it is being drawn");
        sync.sent(POS, 2, 1_000);
        // The send at 1000 restarts the window, so 1700 is too early and 1800 is enough. This
        // matches the prediction at 0, where 799 was too early.
        sync.settle(1_700, POS, 2, false);
        assertEquals(List.of(), applied, "a send extends the window");
        sync.settle(1_800, POS, 2, false);
        assertEquals(5, ChalkFace.level(applied.getFirst().data(), 0));

        sync.predict(POS, 2, 2_000);
        sync.settle(3_000, POS, 2, false);
        assertEquals(1, applied.size(), "an unanswered prediction is left as drawn");
        sync.predict(POS, 2, 4_000);
        sync.updates(List.of(face(POS, 0)), chunk -> true, 4_000);
        assertNull(applied.getLast().data(), "an emptied face applies at once");
    }

    @Test
    void facesOfUnloadedChunksWaitForTheChunkUnlessTheyExpire() {
        long chunk = ChalkSync.chunkOf(POS);
        assertEquals(ChalkSync.chunkKey(-1, 0), chunk);
        // The chunk-loaded check returns false, so the face is held and not applied.
        sync.updates(List.of(face(POS, 3)), key -> false, 0);
        sync.chunkLoaded(-1, 0, 5_000);
        assertEquals(1, applied.size());

        sync.updates(List.of(face(POS, 3)), key -> false, 0);
        // A face held since time 0 is applied when the chunk loads at 5000 but dropped at 10001.
        sync.chunkLoaded(-1, 0, 10_001);
        sync.updates(List.of(face(POS, 3)), key -> false, 0);
        sync.forgetChunk(-1, 0);
        sync.chunkLoaded(-1, 0, 0);
        assertEquals(1, applied.size(), "expired or forgotten faces are dropped");

        // This holds 257 faces, one per chunk from x 0 to 256. Chunk 0 is the oldest and is pushed
        // out, while chunk 256 still applies when it loads.
        for (int x = 0; x <= 256; x++) sync.updates(List.of(face(ChalkFace.pack(x * 16, 64, 0), 3)), key -> false, 0);
        sync.chunkLoaded(0, 0, 0);
        sync.chunkLoaded(256, 0, 0);
        assertEquals(Set.of(ChalkFace.pack(256 * 16, 64, 0)), Set.copyOf(applied.subList(1, applied.size()).stream().map(Wire.ChalkUpdate::pos).toList()),
                "the oldest chunk goes past the cap");
    }
}
