/*
 * Two tables drive the reconciliation. settling maps a face to a deadline and the server's answer,
 * and held maps an unloaded chunk to the latest update per face. predict pushes a face's deadline
 * SETTLE_MS ahead and sent refreshes it. settle, run each tick, expires held chunks, then for each
 * face past its deadline applies any stored answer and forgets the face. Server data that is empty
 * skips settling and is applied at once as null.
 */
package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Wire;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

/**
 * Reconciles server updates with locally predicted chalk faces. A confirmation
 * for a face that is still being predicted is kept until the face settles and
 * applied then; updates for chunks that are not loaded are held until the
 * chunk loads or they expire.
 */
final class ChalkSync
{
    private static final long SETTLE_MS = 800;

    private static final int MAX_HELD_CHUNKS = 256;

    private static final long HELD_TTL_MS = 10000;

    private final Consumer<Wire.ChalkUpdate> apply;

    private final Map<Key, Pending> settling = new HashMap<>();

    /**
     * In insertion order. updates removes and re-adds a chunk it touches, so the first key is the
     * chunk updated least recently; it is evicted once more than MAX_HELD_CHUNKS are held.
     */
    private final LinkedHashMap<Long, Held> held = new LinkedHashMap<>();

    ChalkSync(Consumer<Wire.ChalkUpdate> apply)
    {
        this.apply = apply;
    }

    void predict(long pos, int face, long now)
    {
        // An existing entry keeps any answer it already has and only gets a later deadline.
        this.settling.computeIfAbsent(new Key(pos, face), key -> new Pending()).until = now + SETTLE_MS;
    }

    /**
     * Creates no entry; a face that was never predicted stays unsettled.
     */
    void sent(long pos, int face, long now)
    {
        Pending value = this.settling.get(new Key(pos, face));

        if (value != null)
        {
            value.until = now + SETTLE_MS;
        }
    }

    void settle(long now, long activePos, int activeFace, boolean drawing)
    {
        this.held.values().removeIf(h -> now - h.since > HELD_TTL_MS);

        Iterator<Map.Entry<Key, Pending>> it = this.settling.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<Key, Pending> entry = it.next();
            Key key = entry.getKey();

            // The face being drawn is skipped whatever its deadline.
            if (drawing && key.pos() == activePos && key.face() == activeFace)
            {
                continue;
            }

            Pending value = entry.getValue();

            if (now < value.until)
            {
                continue;
            }
            // Without an answer the entry is dropped and the local prediction stays.
            if (value.answered)
            {
                this.apply.accept(new Wire.ChalkUpdate(key.pos(), key.face(), value.confirmed));
            }

            it.remove();
        }
    }

    void updates(List<Wire.ChalkUpdate> updates, LongPredicate loaded, long now)
    {
        for (Wire.ChalkUpdate update : updates)
        {
            long chunk = chunkOf(update.pos());

            if (!loaded.test(chunk))
            {
                Held value = this.held.remove(chunk);

                // A stale hold is replaced, not merged, so expired faces are not applied.
                if (value == null || now - value.since > HELD_TTL_MS)
                {
                    value = new Held();
                }

                value.since = now;
                // A later update for the same face replaces the earlier one. The data is cloned so
                // the held copy does not share the caller's array.
                value.faces.put(new Key(update.pos(), update.face()), copy(update));
                this.held.put(chunk, value);

                while (this.held.size() > MAX_HELD_CHUNKS)
                {
                    this.held.remove(this.held.keySet().iterator().next());
                }

                continue;
            }

            update(update);
        }
    }

    private void update(Wire.ChalkUpdate update)
    {
        Key key = new Key(update.pos(), update.face());

        // A clear wins over any prediction and is applied as null data.
        if (ChalkFace.empty(update.data()))
        {
            this.settling.remove(key);
            this.apply.accept(new Wire.ChalkUpdate(update.pos(), update.face(), null));

            return;
        }

        Pending value = this.settling.get(key);

        if (value == null)
        {
            this.apply.accept(update);
        }
        else
        {
            // Cloned so the stored answer does not share the update's array.
            value.confirmed = update.data().clone();
            value.answered = true;
        }
    }

    void chunkLoaded(int cx, int cz, long now)
    {
        Held value = this.held.remove(chunkKey(cx, cz));

        if (value == null || now - value.since > HELD_TTL_MS)
        {
            return;
        }
        for (Wire.ChalkUpdate update : value.faces.values())
        {
            update(update);
        }
    }

    void forgetChunk(int cx, int cz)
    {
        long chunk = chunkKey(cx, cz);

        this.held.remove(chunk);
        // Predictions for faces in the unloaded chunk are dropped without being applied.
        this.settling.keySet().removeIf(key -> chunkOf(key.pos()) == chunk);
    }

    void clear()
    {
        this.settling.clear();
        this.held.clear();
    }

    static long chunkKey(int cx, int cz)
    {
        // The mask stops a negative cx from sign-extending into cz's bits. Example: cx -1 and cz 2
        // give 0xFFFFFFFF in the low half and 2 in the high half.
        return (cx & 0xFFFFFFFFL) | ((long) cz << 32);
    }

    static long chunkOf(long pos)
    {
        // Shifting right by 4 floors negative coordinates, so x -1 falls in chunk -1.
        return chunkKey(ChalkFace.x(pos) >> 4, ChalkFace.z(pos) >> 4);
    }

    private static Wire.ChalkUpdate copy(Wire.ChalkUpdate update)
    {
        return new Wire.ChalkUpdate(update.pos(), update.face(),
                update.data() == null ? null : update.data().clone());
    }

    record Key(long pos, int face)
    {
    }

    /**
     * until is the settle deadline in milliseconds; answered marks that confirmed holds the
     * server's data.
     */
    private static final class Pending
    {
        byte[] confirmed;
        boolean answered;
        long until;
    }

    private static final class Held
    {
        final Map<Key, Wire.ChalkUpdate> faces = new LinkedHashMap<>();
        long since;
    }
}
