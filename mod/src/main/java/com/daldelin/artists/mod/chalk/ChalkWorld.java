/*
 * Stores chalk drawings on block faces, grouped in maps under a key computed from each face's
 * position, and keeps atlas slots in step with those maps. `set` is the single write path and
 * `apply` sends a batch through it. An empty payload removes the face and releases its slot.
 * Otherwise an existing face is overwritten in place or a new face is created with a fresh slot.
 * `evictChunk` drops every section of one chunk column, and `clear` rebuilds everything on the
 * client thread.
 */
package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Wire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_4076;

/**
 * Грани с рисунками мелом, разложенные по секциям: исходные байты каждой грани
 * и её слот в атласе.
 */
public final class ChalkWorld
{
    /**
     * Identity of one face inside a section map; two faces of the same block are separate entries
     * because equality covers both fields.
     */
    record Key(long pos, int face) {}

    static final class Face
    {
        final long pos;
        final int face;
        /** Исходные 256 байт грани. */
        final byte[] data;
        /**
         * Owned by this face alone; it goes back to the atlas through release when the face is
         * erased or its chunk is evicted.
         */
        final ChalkAtlas.Slot slot;
        int light;
        boolean visible = true;
        ChalkGeometry.Surface surface = ChalkGeometry.FULL;
        long checkedFrame = -1_000_000;

        Face(long pos, int face, byte[] data, ChalkAtlas.Slot slot)
        {
            this.pos = pos;
            this.face = face;
            this.data = data;
            this.slot = slot;
        }
    }

    /** Грани по ключу секции: выгрузка чанка снимает их секциями. */
    final Map<Long, Map<Key, Face>> sections = new HashMap<>();

    /** Пересоздаётся целиком в {@link #clear()}. */
    ChalkAtlas atlas = new ChalkAtlas();

    /**
     * Updates are applied in list order, so when one pos and face appear twice the later data
     * wins.
     */
    public void apply(List<Wire.ChalkUpdate> updates)
    {
        for (var u : updates) set(u.pos(), u.face(), u.data());
    }

    public byte[] data(long pos, int face)
    {
        var section = sections.get(sectionKey(pos));
        var f = section == null ? null : section.get(new Key(pos, face));
        // A copy is returned so callers cannot alter bytes that were already written to the atlas;
        // null means no drawing on that face.
        return f == null ? null : f.data.clone();
    }

    public void set(long pos, int face, byte[] data)
    {
        long sectionKey = sectionKey(pos);
        var section = sections.get(sectionKey);
        var key = new Key(pos, face);
        var existing = section == null ? null : section.get(key);
        // An empty payload is an erase: the face leaves its section and its slot is released, and
        // an emptied section is dropped so isEmpty stays accurate.
        if (ChalkFace.empty(data))
        {
            if (existing == null) return;
            section.remove(key);
            atlas.release(existing.slot);
            if (section.isEmpty()) sections.remove(sectionKey);
            return;
        }
        if (existing != null)
        {
            // Reuses the stored array and slot; exactly ChalkFace.BYTES bytes are copied, so data
            // must be at least that long.
            System.arraycopy(data, 0, existing.data, 0, ChalkFace.BYTES);
            atlas.write(existing.slot, pos, face, existing.data);
        }
        else
        {
            if (section == null) sections.put(sectionKey, section = new HashMap<>());
            // The incoming array is cloned so later changes by the caller do not reach the stored
            // copy.
            var f = new Face(pos, face, data.clone(), atlas.allocate());
            section.put(key, f);
            atlas.write(f.slot, pos, face, f.data);
        }
    }

    /** Выгруженный чанк снимает все свои секции и освобождает их слоты. */
    public void evictChunk(int chunkX, int chunkZ)
    {
        var it = sections.entrySet().iterator();
        while (it.hasNext())
        {
            var e = it.next();
            long k = e.getKey();
            // Matches section keys on method_18686 and method_18690 against the chunk coordinates,
            // so every section of that column is removed at any height; removal goes through the
            // iterator to avoid ConcurrentModificationException.
            if (class_4076.method_18686(k) == chunkX && class_4076.method_18690(k) == chunkZ)
            {
                for (var f : e.getValue().values()) atlas.release(f.slot);
                it.remove();
            }
        }
    }

    // Сброс идёт на клиентском потоке: атлас закрывается и пересоздаётся там же.
    public void clear() { class_310.method_1551().execute(() -> { sections.clear(); atlas.close(); atlas = new ChalkAtlas(); }); }
    /**
     * Only true if set and evictChunk keep dropping emptied sections.
     */
    public boolean isEmpty() { return sections.isEmpty(); }

    static long sectionKey(long pos)
    {
        // An arithmetic shift by 4 floors, so x = 15 gives 0, x = 16 gives 1 and x = -1 gives -1,
        // and each section spans 16 blocks per axis.
        return class_4076.method_18685(ChalkFace.x(pos) >> 4, ChalkFace.y(pos) >> 4, ChalkFace.z(pos) >> 4);
    }
}
