package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

// Texture atlas for chalk faces. Each face gets an 18x18 cell (16x16 texels plus a one-texel
// border) on 576x576 pages; released cells are reused before new ones are allocated.
final class ChalkAtlas {

  static final int INNER = 16;
  static final int CELL = 18;          // 16px inner + 1px bled border each side
  static final int CELLS = 32;
  /**
   * A page is 576x576 texels and holds 1024 cells.
   */
  static final int PAGE = CELL * CELLS;
  static final int PER_PAGE = CELLS * CELLS;

  // Base alpha for each chalk level.
  private static final int[] ALPHA = {0, 40, 84, 130, 185, 215, 236, 248};

  record Slot(int page, int cell) {
    /**
     * These point at the inner 16x16 area, past the border texel. For example, cell 33 is column
     * 1, row 1, so u0 = v0 = 19/576.
     */
    float u0() {
      return (cell % CELLS * CELL + 1) / (float) PAGE;
    }

    float v0() {
      return (cell / CELLS * CELL + 1) / (float) PAGE;
    }
  }

  private static final class Page {
    final class_1043 texture;
    final class_2960 id;
    final BitSet dirty = new BitSet(PER_PAGE);

    Page(int index) {
      texture = new class_1043(new class_1011(PAGE, PAGE, true));
      // No blur, no mipmaps.
      texture.method_4527(false, false);
      id = class_2960.method_60655("votiveartists", "chalk/page_" + index);
      class_310.method_1551().method_1531().method_4616(id, texture);
    }
  }

  private final List<Page> pages = new ArrayList<>();
  private final Deque<Slot> free = new ArrayDeque<>();
  private int nextCell;

  /**
   * Freed slots are reused most-recent first. A new page is added only when nextCell reaches a
   * page boundary; for example, nextCell 1024 gives page 1, cell 0. Pages are dropped only by
   * close().
   */
  Slot allocate() {
    Slot slot = free.pollFirst();
    if (slot != null) {
      return slot;
    }
    int page = nextCell / PER_PAGE;
    int cell = nextCell % PER_PAGE;
    if (page == pages.size()) {
      pages.add(new Page(page));
    }
    nextCell++;
    return new Slot(page, cell);
  }

  /**
   * Pixels are not cleared here because write() repaints the whole cell. Release each slot once,
   * or two faces will share a cell.
   */
  void release(Slot slot) {
    free.addFirst(slot);
  }

  class_2960 texture(int page) {
    return pages.get(page).id;
  }

  // Paints the whole cell; border texels repeat the nearest edge texel of the face.
  void write(Slot slot, long pos, int face, byte[] data) {
    Page page = pages.get(slot.page());
    class_1011 image = page.texture.method_4525();
    // With no image the cell is not marked dirty, so nothing is uploaded for it.
    if (image == null) {
      return;
    }
    int ox = slot.cell() % CELLS * CELL;
    int oy = slot.cell() / CELLS * CELL;
    for (int ty = -1; ty <= INNER; ty++) {
      for (int tx = -1; tx <= INNER; tx++) {
        // Border texels at -1 and 16 clamp to the nearest edge texel; the index is y * 16 + x.
        int i = Math.clamp(ty, 0, 15) * 16 + Math.clamp(tx, 0, 15);
        int level = ChalkFace.level(data, i);
        // Level-0 texels come out fully transparent, but they take an adjacent colour (or white)
        // rather than their own.
        int color = level > 0 ? ChalkFace.color(data, i) : neighbourColor(data, i);
        image.method_4305(ox + 1 + tx, oy + 1 + ty, abgr(color, level, pos, face, i));
      }
    }
    page.dirty.set(slot.cell());
  }

  /**
   * Only dirty cells are uploaded. If a page has no image, its marks are dropped.
   */
  void upload() {
    for (Page page : pages) {
      if (page.dirty.isEmpty()) {
        continue;
      }
      class_1011 image = page.texture.method_4525();
      if (image == null) {
        page.dirty.clear();
        continue;
      }
      page.texture.method_23207();
      for (int cell = page.dirty.nextSetBit(0); cell >= 0; cell = page.dirty.nextSetBit(cell + 1)) {
        int x = cell % CELLS * CELL;
        int y = cell / CELLS * CELL;
        // Whole cell, border included.
        image.method_4312(0, x, y, x, y, CELL, CELL, false, false);
      }
      page.dirty.clear();
    }
  }

  /**
   * Slots handed out earlier are invalid after this, and numbering restarts at page 0, cell 0.
   */
  void close() {
    for (Page page : pages) {
      class_310.method_1551().method_1531().method_4615(page.id);
    }
    pages.clear();
    free.clear();
    nextCell = 0;
  }

  // Colour of the first coloured adjacent texel, or white if there is none.
  private static int neighbourColor(byte[] data, int index) {
    int x = index & 15;
    int y = index >> 4;
    // Checks right, left, down, then up; the first non-zero colour wins.
    for (int[] p : new int[][]{{x + 1, y}, {x - 1, y}, {x, y + 1}, {x, y - 1}}) {
      if (p[0] < 0 || p[0] > 15 || p[1] < 0 || p[1] > 15) {
        continue;
      }
      int color = ChalkFace.color(data, p[1] * 16 + p[0]);
      if (color != ChalkFace.NONE) {
        return color;
      }
    }
    return ChalkFace.WHITE;
  }

  private static int abgr(int color, int level, long pos, int face, int index) {
    int rgb = ChalkFace.rgb(color);
    int r = (rgb >> 16) & 255;
    int g = (rgb >> 8) & 255;
    int b = rgb & 255;
    if (level == 0) {
      return b << 16 | g << 8 | r;
    }
    // Deterministic per-texel noise for brightness grain and alpha variation.
    long z = pos * 0x9E3779B97F4A7C15L ^ face * 0xC2B2AE3D27D4EB4FL ^ index * 0x165667B19E3779F9L;
    z ^= z >>> 31;
    z *= 0xBF58476D1CE4E5B9L;
    z ^= z >>> 29;
    int grain = (int) (z & 0xF) - 8;
    int alpha = ALPHA[level] + ((int) (z >>> 8 & 31) - 16);
    // Black chalk gets half the grain.
    if (color == ChalkFace.BLACK) {
      // This narrows the grain range to -4..3.
      grain /= 2;
    }
    r += grain;
    g += grain;
    b += grain;
    alpha = Math.clamp(alpha, 0, 250);
    return alpha << 24 | Math.clamp(b, 0, 255) << 16 | Math.clamp(g, 0, 255) << 8
        | Math.clamp(r, 0, 255);
  }
}
