/*
 * Keeps three client-side tables keyed by painting UUID: mounts, paintings and palettes, with
 * mounts deciding what stays alive. `replaceChunk` and `evictChunk` rewrite the mounts of one
 * chunk. After that, `evictUnreferenced` drops palettes and closes paintings whose id has no
 * mount, and `notifyRemoved` reports vanished mount ids to the painting controller. `remove` and
 * `clear` close paintings as they drop them.
 */
package com.daldelin.artists.mod.client;

import com.daldelin.artists.common.PaletteState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1923;

/** Примонтированные планшеты, их холсты и палитры на клиенте. */
public final class ArtistsWorld
{
    private final Map<UUID, ClientMount> mounts = new HashMap<>();
    private final Map<UUID, ClientPainting> paintings = new HashMap<>();
    private final Map<UUID, PaletteState> palettes = new HashMap<>();

    /**
     * Keyed by painting id only, so a mount with the same id replaces the old one even if it sits
     * in another chunk.
     */
    public void put(ClientMount mount) { mounts.put(mount.paintingId(), mount); }

    public ClientMount mount(UUID paintingId) { return mounts.get(paintingId); }

    public void remove(UUID paintingId)
    {
        mounts.remove(paintingId);
        palettes.remove(paintingId);
        var p = paintings.remove(paintingId);
        if (p != null) p.close();
    }

    public Collection<ClientMount> mounts() { return mounts.values(); }

    public ClientPainting painting(UUID paintingId) { return paintings.get(paintingId); }

    public ClientPainting paintingOrCreate(UUID paintingId)
    {
        // A missing painting is created with the ClientPainting(UUID) constructor and stored
        // before being returned.
        return paintings.computeIfAbsent(paintingId, ClientPainting::new);
    }

    /**
     * Callers get PaletteState.EMPTY instead of null when no palette is stored.
     */
    public PaletteState palette(UUID paintingId) { return palettes.getOrDefault(paintingId, PaletteState.EMPTY); }

    public void palette(UUID paintingId, PaletteState palette)
    {
        // A null or empty palette removes the entry, which makes the getter fall back to EMPTY
        // again.
        if (palette == null || palette.empty()) palettes.remove(paintingId);
        else palettes.put(paintingId, palette);
    }

    /** Чанк пришёл целиком: прежние планшеты чанка заменяются пришедшими. */
    public void replaceChunk(int chunkX, int chunkZ, Collection<ClientMount> incoming)
    {
        // Same method_8331 call as ClientMount.chunk(), so the keys compare equal for mounts in
        // this chunk.
        long c = class_1923.method_8331(chunkX, chunkZ);
        // Ids are collected before removal so that notifyRemoved can report them afterwards; ids
        // that come back in incoming are not reported.
        var previous = new HashSet<UUID>();
        for (var m : mounts.values()) if (m.chunk() == c) previous.add(m.paintingId());
        // removeIf on the values view removes the entries from the map itself.
        mounts.values().removeIf(m -> m.chunk() == c);
        for (var m : incoming) put(m);
        // Runs after incoming mounts are put, so paintings and palettes of re-sent mounts survive
        // and only orphans are closed.
        evictUnreferenced();
        notifyRemoved(previous);
    }

    public void evictChunk(int chunkX, int chunkZ)
    {
        long c = class_1923.method_8331(chunkX, chunkZ);
        var previous = new HashSet<UUID>();
        for (var m : mounts.values()) if (m.chunk() == c) previous.add(m.paintingId());
        mounts.values().removeIf(m -> m.chunk() == c);
        evictUnreferenced();
        notifyRemoved(previous);
    }

    /** Сброс всего состояния; холсты закрываются. */
    public void clear()
    {
        mounts.clear();
        palettes.clear();
        // Paintings are closed before the map is cleared so none is dropped while still open.
        for (var p : paintings.values()) p.close();
        paintings.clear();
    }

    /** Палитры и холсты, у которых не осталось планшета, уходят. */
    private void evictUnreferenced()
    {
        var alive = new HashSet<>(mounts.keySet());
        palettes.keySet().removeIf(id -> !alive.contains(id));
        // Iterates a copy of the keys because the loop body removes entries from paintings.
        for (var id : new ArrayList<>(paintings.keySet()))
        {
            if (!alive.contains(id)) paintings.remove(id).close();
        }
    }

    /** Сообщает контроллеру о планшетах, которых после обновления больше нет. */
    private void notifyRemoved(Set<UUID> previous)
    {
        var c = DirectPaintingController.instance();
        // Nothing is reported while no controller instance exists.
        if (c == null) return;
        for (var id : previous)
        {
            if (!mounts.containsKey(id)) c.removed(id);
        }
    }
}
