/*
 * Draws the stored chalk faces every frame as quads textured from ChalkWorld's atlas pages. render
 * uploads the atlas and skips sections beyond MAX_DISTANCE or outside the frustum. It refreshes
 * each face's surface and light through recheck at most every RECHECK_FRAMES frames, then groups
 * visible faces by atlas page. Each non-empty page gets one buffer, and draw writes that page's
 * faces as vertices relative to the camera. byPage and frame persist between calls.
 */
package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;

public final class ChalkRenderer
{
    /**
     * Measured from the camera to the nearest point of a section's 16-block box.
     */
    private static final double MAX_DISTANCE = 64.0;

    /**
     * Between checks a face keeps its cached visible, surface and light values.
     */
    private static final int RECHECK_FRAMES = 10;

    private final ChalkWorld world;

    /**
     * Indexed by atlas page; the lists are cleared and refilled each frame rather than rebuilt.
     */
    private final List<List<ChalkWorld.Face>> byPage = new ArrayList<>();

    /**
     * Counts render calls and is compared with each face's checkedFrame.
     */
    private long frame;

    public ChalkRenderer(ChalkWorld world)
    {
        this.world = world;
    }

    public void render(WorldRenderContext context)
    {
        class_310 client = class_310.method_1551();
        class_638 level = client.field_1687;

        if (level == null)
        {
            return;
        }
        // Runs before the empty check so the atlas upload happens even when no faces are stored.
        this.world.atlas.upload();
        if (this.world.sections.isEmpty())
        {
            return;
        }
        class_4597 consumers = context.consumers();

        if (consumers == null)
        {
            return;
        }

        this.frame++;
        class_243 camera = context.camera().method_19326();
        class_2338.class_2339 cursor = new class_2338.class_2339();

        for (List<ChalkWorld.Face> page : this.byPage)
        {
            page.clear();
        }

        for (Map.Entry<Long, Map<ChalkWorld.Key, ChalkWorld.Face>> entry
            : this.world.sections.entrySet())
        {
            long section = entry.getKey();

            // Section coordinates shifted left by 4 give the block-space corner of the section.
            double minX = class_4076.method_18686(section) << 4;
            double minY = class_4076.method_18689(section) << 4;
            double minZ = class_4076.method_18690(section) << 4;
            // Distance along x from the camera to the box, 0 when the camera is within its x
            // range. Example: minX 32 and camera x 50 give max(-18, 2) = 2.
            double dx = Math.max(Math.max(minX - camera.field_1352, camera.field_1352 - minX - 16.0), 0.0);
            double dy = Math.max(Math.max(minY - camera.field_1351, camera.field_1351 - minY - 16.0), 0.0);
            double dz = Math.max(Math.max(minZ - camera.field_1350, camera.field_1350 - minZ - 16.0), 0.0);

            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE * MAX_DISTANCE)
            {
                continue;
            }
            // Without a frustum, only the distance test culls.
            if (context.frustum() != null && !context.frustum().method_23093(
                new class_238(minX, minY, minZ, minX + 16.0, minY + 16.0, minZ + 16.0)))
            {
                continue;
            }

            for (ChalkWorld.Face face : entry.getValue().values())
            {
                if (this.frame - face.checkedFrame >= RECHECK_FRAMES)
                {
                    recheck(level, face, cursor);
                }
                if (!face.visible)
                {
                    continue;
                }
                // Grows the page lists until the face's page index exists.
                while (this.byPage.size() <= face.slot.page())
                {
                    this.byPage.add(new ArrayList<>());
                }
                this.byPage.get(face.slot.page()).add(face);
            }
        }

        class_4587 matrices = context.matrixStack();
        // Falls back to a fresh identity pose when the context has no matrix stack.
        class_4587.class_4665 pose = matrices != null ? matrices.method_23760() : new class_4587().method_23760();

        for (int page = 0; page < this.byPage.size(); page++)
        {
            if (this.byPage.get(page).isEmpty())
            {
                continue;
            }
            // One buffer per page, taken from consumers for a layer built from that page's
            // texture.
            class_4588 vertex = consumers.getBuffer(class_1921.method_23580(this.world.atlas.texture(page)));

            for (ChalkWorld.Face face : this.byPage.get(page))
            {
                draw(vertex, pose, face, camera);
            }
        }
    }

    /**
     * Stamps the frame first, so a face that fails still waits RECHECK_FRAMES before its next
     * check.
     */
    private void recheck(class_638 level, ChalkWorld.Face face, class_2338.class_2339 cursor)
    {
        face.checkedFrame = this.frame;

        class_2350 direction = ChalkGeometry.direction(face.face);

        cursor.method_10103(
                ChalkFace.x(face.pos),
                ChalkFace.y(face.pos),
                ChalkFace.z(face.pos));

        class_2680 state = level.method_8320(cursor);
        ChalkGeometry.Surface surface = ChalkGeometry.surface(level, cursor, state, face.face, true);

        // Shaped surfaces are allowed here, so a face is hidden only when ChalkGeometry reports no
        // surface.
        face.visible = surface != null;
        if (surface == null)
        {
            return;
        }
        face.surface = surface;

        // Shaped faces also take their own block's light; plain faces only the
        // light in front of them.
        int own = surface.mask() == null ? 0 : class_761.method_23794(level, cursor);

        // Moves the cursor one block along the face normal. The caller's cursor is reset by the
        // next recheck.
        cursor.method_10098(direction);

        int front = class_761.method_23794(level, cursor);

        // Takes the larger of each 16-bit half of the two packed light values separately.
        face.light = Math.max(front & 0xFFFF, own & 0xFFFF)
            | ((Math.max(front >>> 16, own >>> 16)) << 16);
    }

    /**
     * Positions are relative to the camera and raised slightly off the block along the normal.
     */
    private void draw(class_4588 vertex, class_4587.class_4665 pose, ChalkWorld.Face face, class_243 camera)
    {
        class_2350 direction = ChalkGeometry.direction(face.face);
        float[] c = ChalkGeometry.corners(face.face);

        double bx = ChalkFace.x(face.pos) - camera.field_1352;
        double by = ChalkFace.y(face.pos) - camera.field_1351;
        double bz = ChalkFace.z(face.pos) - camera.field_1350;
        double distance = Math.sqrt(bx * bx + by * by + bz * bz);

        // Offset along the normal grows with distance from the camera.
        float lift = (float) (0.0015 + distance * 0.00008);

        float ox = direction.method_10148() * lift;
        float oy = direction.method_10164() * lift;
        float oz = direction.method_10165() * lift;

        float u0 = face.slot.u0();
        float v0 = face.slot.v0();
        // Fraction of the page's width taken by one face's drawable area in the atlas.
        float du = ChalkAtlas.INNER / (float) ChalkAtlas.PAGE;

        float[][] rects = face.surface.rects();

        if (rects == null)
        {
            // A plain face is one quad with the four corners of ChalkGeometry.corners (three
            // floats each) and the full slot square as texture.
            float[] us = { u0, u0 + du, u0 + du, u0 };
            float[] vs = { v0, v0, v0 + du, v0 + du };

            for (int i = 0; i < 4; i++)
            {
                vertex.method_56824(pose,
                        (float) (bx + c[i * 3]) + ox,
                        (float) (by + c[i * 3 + 1]) + oy,
                        (float) (bz + c[i * 3 + 2]) + oz)
                    .method_39415(0xFFFFFFFF)
                    .method_22913(us[i], vs[i])
                    .method_22922(class_4608.field_21444)
                    .method_60803(face.light)
                    .method_60831(pose, direction.method_10148(), direction.method_10164(),
                        direction.method_10165());
            }
            return;
        }

        // One quad per rect, each pushed back along the normal by its depth (rect[4]).
        float size = 16.0F;

        for (float[] rect : rects)
        {
            // rect[0] to rect[3] hold inclusive pixel bounds on the 16 grid, so adding 1 reaches
            // the far edge. Example: 0 to 7 maps to 0.0 to 0.5.
            float ra = rect[0] / size;
            float rb = (rect[2] + 1.0F) / size;
            float va = rect[1] / size;
            float vb = (rect[3] + 1.0F) / size;

            float[] us = { ra, rb, rb, ra };
            float[] vs = { va, va, vb, vb };

            float sx = ox - direction.method_10148() * rect[4];
            float sy = oy - direction.method_10164() * rect[4];
            float sz = oz - direction.method_10165() * rect[4];

            for (int i = 0; i < 4; i++)
            {
                float u = us[i];
                float v = vs[i];

                // Bilinear position on the face: corner 0 plus u along the edge to corner 1 and v
                // along the edge to corner 3.
                float px = c[0] + (c[3] - c[0]) * u + (c[9] - c[0]) * v;
                float py = c[1] + (c[4] - c[1]) * u + (c[10] - c[1]) * v;
                float pz = c[2] + (c[5] - c[2]) * u + (c[11] - c[2]) * v;

                vertex.method_56824(pose, (float) (bx + px) + sx, (float) (by + py) + sy,
                        (float) (bz + pz) + sz)
                    .method_39415(0xFFFFFFFF)
                    .method_22913(u0 + du * u, v0 + du * v)
                    .method_22922(class_4608.field_21444)
                    .method_60803(face.light)
                    .method_60831(pose, direction.method_10148(), direction.method_10164(),
                        direction.method_10165());
            }
        }
    }
}
