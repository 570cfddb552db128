package com.daldelin.artists.mod.net;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.mod.client.ClientMount;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mount records and their palettes, held per chunk key until taken. Entries older than
 * {@link #TTL_MS} or beyond {@link #MAX_CHUNKS} are dropped, oldest first.
 */
final class HeldChunks {
    static final int MAX_CHUNKS = 256;
    static final long TTL_MS = 10_000;

    /**
     * One chunk's held mount list. {@link #complete} marks a list set by a chunk packet; a list
     * built from individual mount records alone is partial.
     */
    static final class Held {
        boolean complete;
        long since;
        final Map<UUID, ClientMount> mounts = new LinkedHashMap<>();
        final Map<UUID, PaletteState> palettes = new HashMap<>();
    }

    /**
     * Insertion order is age order because every write removes the key and puts it back, so the
     * first entry is always the oldest and put() trims from the front.
     */
    private final LinkedHashMap<Long, Held> chunks = new LinkedHashMap<>();

    /**
     * The chunk packet: replaces the held list with a complete one. Palettes held for mounts that
     * are still in the list survive.
     */
    void chunk(long key, Collection<ClientMount> values, long now) {
        // The key is removed before the empty check, so an empty chunk packet also clears what was
        // held.
        Held previous = chunks.remove(key);
        if (values.isEmpty()) return; // an empty chunk holds nothing
        Held held = new Held();
        held.complete = true;
        held.since = now;
        for (ClientMount mount : values) held.mounts.put(mount.paintingId(), mount);
        if (previous != null) {
            for (Map.Entry<UUID, PaletteState> palette : previous.palettes.entrySet())
                if (held.mounts.containsKey(palette.getKey())) held.palettes.put(palette.getKey(), palette.getValue());
        }
        put(key, held, now);
    }

    /**
     * A mount record. An expired or missing list is started afresh as partial. Upserts; palettes
     * held for other records in the list survive.
     */
    void mount(long key, ClientMount mount, long now) {
        Held held = chunks.remove(key);
        // An expired list is replaced with its palettes and complete flag; a live list keeps both,
        // and only its time is refreshed.
        if (held == null || now - held.since > TTL_MS) held = new Held();
        held.since = now;
        held.mounts.put(mount.paintingId(), mount);
        put(key, held, now);
    }

    /**
     * Holds a palette on whichever held list carries the id. A null or empty palette drops any old
     * one rather than keeping a stale sample.
     */
    boolean palette(UUID id, PaletteState palette) {
        // Only the first list holding the id is updated; false means no held list carries it and
        // the palette is not kept.
        for (Held held : chunks.values()) {
            if (!held.mounts.containsKey(id)) continue;
            if (palette == null || palette.empty()) held.palettes.remove(id);
            else held.palettes.put(id, palette);
            return true;
        }
        return false;
    }

    /** Drops a retracted record and its palette; a list left empty is dropped too. */
    void unmount(UUID id) {
        Iterator<Held> it = chunks.values().iterator();
        while (it.hasNext()) {
            Held held = it.next();
            if (held.mounts.remove(id) == null) continue;
            held.palettes.remove(id);
            if (held.mounts.isEmpty()) it.remove();
            // Stops after the first list that held the id.
            return;
        }
    }

    /** Takes a chunk's held list, or null when there is none or it has expired. */
    Held take(long key, long now) {
        Held held = chunks.remove(key);
        // An expired list is removed here as well, so taking it also frees its slot.
        if (held == null || now - held.since > TTL_MS) return null;
        return held;
    }

    void forget(long key) {
        chunks.remove(key);
    }

    void clear() {
        chunks.clear();
    }

    int size() {
        return chunks.size();
    }

    private void put(long key, Held held, long now) {
        chunks.put(key, held);
        Iterator<Held> it = chunks.values().iterator();
        while (it.hasNext()) {
            Held entry = it.next();
            // Stops at the first entry that is within the cap and still fresh, since later entries
            // are newer. With 257 entries the oldest goes even if fresh; the entry just put has
            // age 0, so it is never dropped.
            if (chunks.size() <= MAX_CHUNKS && now - entry.since <= TTL_MS) break;
            it.remove();
        }
    }
}
