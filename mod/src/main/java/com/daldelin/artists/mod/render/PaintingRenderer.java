/*
 * Draws each client-side painting mount after entities render, either as a textured canvas box or,
 * for decor mounts, as a single textured quad, and adds the palette and a brush outline where they
 * apply. register hooks render into the Fabric event, and render then runs once per frame. It
 * culls mounts by distance and frustum and hands each survivor to draw, PaletteRenderer and
 * drawBrushPreview. All geometry goes through a CanvasGeometry matrix built with the negated
 * camera position, so vertices end up camera-relative. Brush outlines turn canvas pixel
 * coordinates into that space in canvasPosition and go to the lines buffer through line, while
 * faces go through quad and put.
 */
package com.daldelin.artists.mod.render;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.Rasterizer;
import com.daldelin.artists.mod.client.ArtistsWorld;
import com.daldelin.artists.mod.client.ClientMount;
import com.daldelin.artists.mod.client.ClientPainting;
import com.daldelin.artists.mod.client.DirectPaintingController;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PaintingRenderer {
    /**
     * Fallback texture for paintings that are not loaded, and the plain texture for the sides and
     * back of the canvas box.
     */
    private static final class_2960 WHITE = class_2960.method_60656("textures/misc/white.png");
    private final ArtistsWorld world;
    private final DirectPaintingController controller;

    public PaintingRenderer(ArtistsWorld world, DirectPaintingController controller) {
        this.world = world;
        this.controller = controller;
    }

    /**
     * Each call adds another listener, so a second call would draw every mount twice per frame.
     */
    public void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(this::render);
    }

    private void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        // The controller is sampled with the partial tick before the empty-mount check, so it
        // keeps updating even on frames where nothing is drawn.
        controller.sampleFrame(client, client.method_60646().method_60637(true));
        if (world.mounts().isEmpty()) return;
        class_4587 matrices = context.matrixStack();
        if (matrices == null) return;
        class_243 camera = context.camera().method_19326();
        class_4597 consumers = context.consumers();
        if (consumers == null) return;
        DirectPaintingController.BrushPreview preview = controller.preview();
        for (ClientMount mount : world.mounts()) {
            // Offsets from the camera to a point half a block in on x and z and one block up on y
            // from the mount position.
            double dx = mount.x() + 0.5 - camera.field_1352;
            double dy = mount.y() + 1 - camera.field_1351;
            double dz = mount.z() + 0.5 - camera.field_1350;
            // 16384 is 128 squared, so mounts beyond 128 blocks are skipped; for example dx=100,
            // dy=0, dz=90 gives 18100 and is culled.
            if (dx * dx + dy * dy + dz * dz > 16384) continue;
            var frustum = context.frustum();
            // The test box spans two blocks on x and z and runs from a quarter block below to two
            // and a half blocks above the mount block; when there is no frustum, nothing is culled
            // here.
            if (frustum != null && !frustum.method_23093(new class_238(
                mount.x() - 0.5,
                mount.y() - 0.25,
                mount.z() - 0.5,
                mount.x() + 1.5,
                mount.y() + 2.5,
                mount.z() + 1.5))) continue;
            draw(matrices, consumers, mount, camera);
            // The palette is drawn only for non-decor mounts, and it applies the tighter
            // PaletteRenderer limit to the same squared distance.
            if (!mount.decor() && controller.paletteSupported()
                && dx * dx + dy * dy + dz * dz <= PaletteRenderer.MAX_DISTANCE_SQ) {
                DirectPaintingController.PaletteHover hover = controller.paletteHover();
                // -1 means no hovered target, and a real target is passed only to the mount whose
                // painting id matches the hovered one.
                int hoverTarget = hover != null
                    && hover.mount().paintingId().equals(mount.paintingId())
                    ? hover.target()
                    : -1;
                // Light is sampled at the block above the mount position, the same spot draw uses.
                int light = class_761.method_23794(client.field_1687, new class_2338(
                    mount.x(), mount.y() + 1, mount.z()));
                PaletteRenderer.draw(consumers, mount,
                    world.palette(mount.paintingId()), camera.field_1352,
                    camera.field_1351, camera.field_1350, hoverTarget, light);
            }
            // The outline is drawn only on the mount whose painting id matches the preview, and it
            // is skipped while the HUD is hidden.
            if (!client.field_1690.field_1842 && preview != null
                && preview.mount().paintingId().equals(mount.paintingId())) {
                drawBrushPreview(consumers, preview, camera);
            }
        }
    }

    private void draw(
        class_4587 matrices,
        class_4597 consumers,
        ClientMount mount,
        class_243 camera
    ) {
        // The painting may be unknown or its texture not yet built; both cases fall back to WHITE
        // so the shape still renders.
        ClientPainting painting = world.painting(mount.paintingId());
        class_2960 texture = painting == null || painting.textureId() == null
            ? WHITE
            : painting.textureId();
        class_4588 front = consumers.getBuffer(class_1921.method_23578(texture));
        Matrix4f transform = CanvasGeometry.transform(
            mount, -camera.field_1352, -camera.field_1351, -camera.field_1350);
        int light = class_761.method_23794(class_310.method_1551().field_1687,
            new class_2338(mount.x(), mount.y() + 1, mount.z()));
        if (mount.decor()) {
            CanvasGeometry.DecorBounds bounds = CanvasGeometry.decorBounds(mount);
            // The quad is lifted 0.002 above the decor surface, and canvasPosition lifts outlines
            // 0.004 so they sit above this quad.
            float y = bounds.frontY() + 0.002F;
            Vector3f topLeft = position(transform, bounds.x0(), y, bounds.z0());
            Vector3f topRight = position(transform, bounds.x1(), y, bounds.z0());
            Vector3f bottomRight = position(transform, bounds.x1(), y, bounds.z1());
            Vector3f bottomLeft = position(transform, bounds.x0(), y, bounds.z1());
            // UVs run backwards on both axes: u is 1 at x0 and 0 at x1, and v is 1 at z0 and 0 at
            // z1. This matches canvasPosition, which places pixel (0,0) at (x1, z1), where the UV
            // is (0,0).
            quad(front, topLeft, topRight, bottomRight, bottomLeft,
                normal(transform, 0, 1, 0), 1, 1, 0, 1, 0, 0, 1, 0, light);
            return;
        }
        class_4588 white = consumers.getBuffer(class_1921.method_23578(WHITE));
        CanvasGeometry.Bounds bounds = CanvasGeometry.bounds(mount);
        float x0 = bounds.x0();
        float x1 = bounds.x1();
        float y0 = bounds.y0();
        float y1 = bounds.y1();
        float z0 = bounds.z0();
        float z1 = bounds.z1();
        // Corners starting with f lie on the z0 face and those starting with b on the z1 face; the
        // digits pick x0 or x1, then y0 or y1.
        Vector3f f00 = position(transform, x0, y0, z0);
        Vector3f f10 = position(transform, x1, y0, z0);
        Vector3f f11 = position(transform, x1, y1, z0);
        Vector3f f01 = position(transform, x0, y1, z0);
        Vector3f b00 = position(transform, x0, y0, z1);
        Vector3f b10 = position(transform, x1, y0, z1);
        Vector3f b11 = position(transform, x1, y1, z1);
        Vector3f b01 = position(transform, x0, y1, z1);
        // The front face carries the painting: u runs from 0 at x0 to 1 at x1, and v is 0 at y1,
        // so image row 0 is at the top, as in canvasPosition.
        quad(front, f00, f10, f11, f01,
            normal(transform, 0, 0, 1), 0, 1, 1, 1, 1, 0, 0, 0, light);
        // The back and the four edge faces use WHITE with the default UVs of the short quad
        // overload.
        quad(white, b10, b00, b01, b11, normal(transform, 0, 0, -1), light);
        quad(white, b00, f00, f01, b01, normal(transform, -1, 0, 0), light);
        quad(white, f10, b10, b11, f11, normal(transform, 1, 0, 0), light);
        quad(white, b00, b10, f10, f00, normal(transform, 0, -1, 0), light);
        quad(white, f01, f11, b11, b01, normal(transform, 0, 1, 0), light);
    }

    private static Vector3f position(
        Matrix4f transform,
        float x,
        float y,
        float z
    ) {
        return transform.transformPosition(new Vector3f(x, y, z));
    }

    private static Vector3f normal(
        Matrix4f transform,
        float x,
        float y,
        float z
    ) {
        // transformDirection drops the translation, and normalizing keeps the normal at unit
        // length even if the matrix scales.
        return transform.transformDirection(new Vector3f(x, y, z)).normalize();
    }

    private static void drawBrushPreview(
        class_4597 consumers,
        DirectPaintingController.BrushPreview preview,
        class_243 camera
    ) {
        ClientMount mount = preview.mount();
        Matrix4f transform = CanvasGeometry.transform(
            mount, -camera.field_1352, -camera.field_1351, -camera.field_1350);
        class_4588 lines = consumers.getBuffer(class_1921.method_23594());
        int color = preview.tool().color();
        // A tool colour with zero alpha is made opaque so that the outline shows, and an unusable
        // tool overrides it with solid red.
        if (color >>> 24 == 0) color |= 0xFF000000;
        if (!preview.tool().usable()) color = 0xFFFF5555;
        // Brightness uses 299/587/114 weights on the 0..255 channels; for red 0xFFFF5555 this is
        // (255*299 + 85*587 + 85*114) / 1000 = 135, which is not above 145, so the halo is
        // near-white.
        int luminance = ((color >>> 16 & 0xFF) * 299
            + (color >>> 8 & 0xFF) * 587
            + (color & 0xFF) * 114) / 1_000;
        // Bright colours get a dark, slightly translucent halo and dark ones a light halo, so the
        // outline stays readable on either.
        int contrast = luminance > 145 ? 0xE6191919 : 0xE6FFFFFF;
        // The halo is drawn first, one pixel larger on every side, and then the exact-size outline
        // goes over it in the tool colour with alpha forced opaque.
        drawFootprint(lines, transform, preview, 1.0, contrast);
        drawFootprint(lines, transform, preview, 0.0, 0xFF000000 | color);
    }

    private static void drawFootprint(
        class_4588 lines,
        Matrix4f transform,
        DirectPaintingController.BrushPreview preview,
        double padding,
        int color
    ) {
        double cx = preview.point().x();
        double cy = preview.point().y();
        // The sizes passed below are half-extents in canvas pixels around the brush point, all
        // derived from this pressure-scaled radius.
        int radius = Rasterizer.pressedRadius(
            preview.tool().radius(), preview.pressure());
        BrushShape shape = preview.tool().shape();
        if (shape == BrushShape.FLAT) {
            // FLAT is wide and thin: radius 5 gives half-extents 10 by 2, because radius / 2 is
            // integer division with a floor of 1.
            outlineRectangle(lines, transform, preview.mount(), cx, cy,
                radius * 2.0 + padding,
                Math.max(1, radius / 2) + padding, color);
        } else if (shape == BrushShape.SQUARE) {
            outlineRectangle(lines, transform, preview.mount(), cx, cy,
                radius + padding, radius + padding, color);
        } else if (shape == BrushShape.KNIFE) {
            // KNIFE is as long as SQUARE but a third as thick; for example, radius 7 gives 7 by 2.
            outlineRectangle(lines, transform, preview.mount(), cx, cy,
                radius + padding,
                Math.max(1, radius / 3) + padding, color);
        } else if (shape == BrushShape.POINT) {
            // POINT outlines a single pixel whatever the radius.
            outlineRectangle(lines, transform, preview.mount(), cx, cy,
                0.5 + padding, 0.5 + padding, color);
        } else if (shape == BrushShape.SPATTER) {
            outlineEllipse(lines, transform, preview.mount(), cx, cy,
                radius * 1.9 + padding, radius * 1.9 + padding, color);
        } else if (shape == BrushShape.FILBERT) {
            // FILBERT is an ellipse whose short half-axis is 0.68 of the radius rounded up; for
            // example, radius 5 gives 5 by 4.
            outlineEllipse(lines, transform, preview.mount(), cx, cy,
                radius + padding,
                Math.max(1, Math.ceil(radius * 0.68)) + padding, color);
        } else if (shape == BrushShape.FAN
            && preview.tool().medium() == Medium.PAINT) {
            // Swapping the tangent components with a sign flip turns the stroke direction a
            // quarter turn. Five small circles at steps -2..2 times 0.42 radius lie along that
            // axis; with radius 10 each step is 4.2 and each circle's half-axis is 3 plus padding.
            double nx = -preview.tangentY();
            double ny = preview.tangentX();
            double small = Math.max(1, radius / 3) + padding;
            for (int i = -2; i <= 2; i++) {
                outlineEllipse(lines, transform, preview.mount(),
                    cx + nx * i * radius * 0.42,
                    cy + ny * i * radius * 0.42,
                    small, small, color);
            }
        } else {
            // Circle of the pressed radius for every remaining shape, including FAN when the
            // medium is not PAINT.
            outlineEllipse(lines, transform, preview.mount(), cx, cy,
                radius + padding, radius + padding, color);
        }
    }

    private static void outlineRectangle(
        class_4588 lines,
        Matrix4f transform,
        ClientMount mount,
        double cx,
        double cy,
        double rx,
        double ry,
        int color
    ) {
        // Corners are computed in canvas pixels first, so clamping in canvasPosition can flatten a
        // rectangle that crosses the canvas edge.
        Vector3f t0 = canvasPosition(transform, mount, cx - rx, cy - ry);
        Vector3f t1 = canvasPosition(transform, mount, cx + rx, cy - ry);
        Vector3f t2 = canvasPosition(transform, mount, cx + rx, cy + ry);
        Vector3f t3 = canvasPosition(transform, mount, cx - rx, cy + ry);
        line(lines, t0, t1, color);
        line(lines, t1, t2, color);
        line(lines, t2, t3, color);
        line(lines, t3, t0, color);
    }

    private static void outlineEllipse(
        class_4588 lines,
        Matrix4f transform,
        ClientMount mount,
        double cx,
        double cy,
        double rx,
        double ry,
        int color
    ) {
        // The segment count is four per pixel of the larger half-axis, kept between 20 and 64:
        // half-axis 3 gives 20, 10 gives 40 and 20 gives 64.
        int segments = Math.clamp(
            (int) Math.ceil(Math.max(rx, ry) * 4), 20, 64);
        Vector3f first = null;
        Vector3f previous = null;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            Vector3f point = canvasPosition(transform, mount,
                cx + Math.cos(angle) * rx, cy + Math.sin(angle) * ry);
            // Each point is joined to the previous one, and the line after the loop closes the
            // ring; with at least 20 segments, first and previous are always set by then.
            if (first == null) first = point;
            if (previous != null) line(lines, previous, point, color);
            previous = point;
        }
        if (first != null && previous != null) {
            line(lines, previous, first, color);
        }
    }

    private static Vector3f canvasPosition(
        Matrix4f transform,
        ClientMount mount,
        double px,
        double py
    ) {
        if (mount.decor()) {
            CanvasGeometry.DecorBounds bounds = CanvasGeometry.decorBounds(mount);
            // Pixel coordinates are clamped to the last pixel index, then scaled so that pixel 0
            // lands on one edge of the surface and width minus 1 on the other.
            double x = Math.clamp(px, 0, mount.size().width() - 1.0);
            double y = Math.clamp(py, 0, mount.size().height() - 1.0);
            // The decor mapping counts down from x1 and z1, matching the reversed UVs of the decor
            // quad in draw.
            float localX = (float) (bounds.x1()
                - x / (mount.size().width() - 1.0) * (bounds.x1() - bounds.x0()));
            float localZ = (float) (bounds.z1()
                - y / (mount.size().height() - 1.0) * (bounds.z1() - bounds.z0()));
            return position(transform, localX, bounds.frontY() + 0.004F, localZ);
        }
        CanvasGeometry.Bounds bounds = CanvasGeometry.bounds(mount);
        double x = Math.clamp(px, 0, mount.size().width() - 1.0);
        double y = Math.clamp(py, 0, mount.size().height() - 1.0);
        float localX = (float) (bounds.x0()
            + x / (mount.size().width() - 1.0) * (bounds.x1() - bounds.x0()));
        // Pixel row 0 maps to y1, the top of the front face, where its v is 0.
        float localY = (float) (bounds.y1()
            - y / (mount.size().height() - 1.0) * (bounds.y1() - bounds.y0()));
        // The small offset off the front face keeps the lines from sitting exactly in the painted
        // surface.
        return position(transform, localX, localY, bounds.z0() + 0.002F);
    }

    private static void line(
        class_4588 lines,
        Vector3f from,
        Vector3f to,
        int color
    ) {
        Vector3f direction = new Vector3f(to).sub(from);
        // Zero-length segments, such as both ends clamped to the same canvas corner, are skipped
        // because normalizing them would give NaN.
        if (direction.lengthSquared() < 1.0E-10F) return;
        direction.normalize();
        // Both endpoints carry the segment direction in the normal slot, which the lines buffer
        // uses to orient the line.
        lines.method_22912(from.x, from.y, from.z)
            .method_39415(color)
            .method_22914(direction.x, direction.y, direction.z);
        lines.method_22912(to.x, to.y, to.z)
            .method_39415(color)
            .method_22914(direction.x, direction.y, direction.z);
    }

    private static void quad(
        class_4588 vertex,
        Vector3f a,
        Vector3f b,
        Vector3f c,
        Vector3f d,
        Vector3f normal,
        int light
    ) {
        // Short form for the plain faces, reusing the UV layout of the canvas front face.
        quad(vertex, a, b, c, d, normal, 0, 1, 1, 1, 1, 0, 0, 0, light);
    }

    private static void quad(
        class_4588 vertex,
        Vector3f a,
        Vector3f b,
        Vector3f c,
        Vector3f d,
        Vector3f normal,
        float au,
        float av,
        float bu,
        float bv,
        float cu,
        float cv,
        float du,
        float dv,
        int light
    ) {
        put(vertex, a, normal, au, av, light);
        put(vertex, b, normal, bu, bv, light);
        put(vertex, c, normal, cu, cv, light);
        put(vertex, d, normal, du, dv, light);
    }

    private static void put(
        class_4588 vertex,
        Vector3f value,
        Vector3f normal,
        float u,
        float v,
        int light
    ) {
        // Each vertex writes, in this order, position, an opaque white tint, UV, the default
        // overlay, light and normal.
        vertex.method_22912(value.x, value.y, value.z)
            .method_39415(0xFFFFFFFF)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_22914(normal.x, normal.y, normal.z);
    }
}
