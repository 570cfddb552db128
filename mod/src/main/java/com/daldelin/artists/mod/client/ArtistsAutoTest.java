/*
 * Adds client commands under /vatest, but only when the system property votiveartists.autotest is
 * set to true. `aim` picks the nearest non-decor mount and computes a world point on its canvas
 * centre, the palette mix, the board or a numbered slot, then turns the player to face that point.
 * `sneak` sets a shared flag that a start-of-tick hook uses to keep the sneak key pressed while no
 * screen is open. `target`, `tool` and `dump` only write state to the log. Handlers return 1 when
 * they act, and `aim` and `dump` return 0 when no mount qualifies.
 */
package com.daldelin.artists.mod.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.daldelin.artists.mod.render.CanvasGeometry;
import com.daldelin.artists.mod.render.PaletteGeometry;
import com.daldelin.artists.mod.render.PaletteLayout;
import com.daldelin.furniture.client.FurnitureTarget;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отладочные команды {@code /vatest} для сценариев: наводят взгляд игрока на
 * ближайший планшет, держат присед и печатают состояние в лог. Включаются
 * системным свойством {@code votiveartists.autotest}.
 */
public final class ArtistsAutoTest
{
    private static final Logger LOG = LoggerFactory.getLogger("DaldelinArtists/AutoTest");
    private static final PaletteLayout LAYOUT = PaletteLayout.INSTANCE;
    /**
     * Shared between the sneak command, which writes it, and both the tick hook and aim, which
     * read it.
     */
    private static volatile boolean forceSneak = false;

    private ArtistsAutoTest() {}

    public static void registerIfEnabled(ArtistsWorld world, DirectPaintingController controller)
    {
        // Boolean.getBoolean is true only when the property text equals "true" ignoring case;
        // otherwise no command and no tick hook are registered.
        if (!Boolean.getBoolean("votiveartists.autotest"))
        {
            return;
        }
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
            ClientCommandManager.literal("vatest")
                .then(ClientCommandManager.literal("aim")
                    .then(ClientCommandManager.argument("target", StringArgumentType.word())
                        .executes(c -> aim(world, StringArgumentType.getString(c, "target")))))
                .then(ClientCommandManager.literal("sneak")
                    .then(ClientCommandManager.argument("on", StringArgumentType.word())
                        .executes(c -> sneak("on".equals(StringArgumentType.getString(c, "on"))))))
                .then(ClientCommandManager.literal("dump").executes(c -> dump(world, controller)))
                // target — что сейчас под прицелом, tool — что в руке.
                .then(ClientCommandManager.literal("target").executes(c -> target()))
                .then(ClientCommandManager.literal("tool").executes(c -> tool(controller)))));
        // Пока присед взведён и экран не открыт, каждый тик держим клавишу приседа нажатой.
        ClientTickEvents.START_CLIENT_TICK.register(client ->
        {
            if (forceSneak && client.field_1755 == null) client.field_1690.field_1832.method_23481(true);
        });
        LOG.info("[autotest] /vatest enabled");
    }

    /**
     * Compares the method_5649 value of the player against each mount's block centre (coordinates
     * plus 0.5) and keeps the smallest. Decor mounts are skipped, and the result is null when
     * nothing qualifies.
     */
    private static ClientMount nearest(ArtistsWorld world)
    {
        var client = class_310.method_1551();
        ClientMount best = null;
        double bestD = Double.MAX_VALUE;
        for (var m : world.mounts())
        {
            if (m.decor()) continue;
            double d = client.field_1724.method_5649(m.x() + 0.5, m.y() + 0.5, m.z() + 0.5);
            if (d < bestD)
            {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    private static int aim(ArtistsWorld world, String target)
    {
        var client = class_310.method_1551();
        var m = nearest(world);
        if (m == null || client.field_1724 == null)
        {
            LOG.info("[autotest] aim: no mount");
            return 0;
        }
        Vector3f p;
        if (target.equals("canvas"))
        {
            // The canvas target is the centre of its bounds in x and y on the z0 plane, mapped to
            // world space by the mount's transform.
            var b = CanvasGeometry.bounds(m);
            p = CanvasGeometry.transform(m, 0, 0, 0).transformPosition(
                new Vector3f((b.x0() + b.x1()) * 0.5f, (b.y0() + b.y1()) * 0.5f, b.z0()));
        }
        else
        {
            float x, z;
            // The target word selects a palette-local point: mix, board (centred in X and 0.075
            // inside boardZ1), or else a slot index. A non-numeric word throws
            // NumberFormatException, and an index outside slots throws
            // ArrayIndexOutOfBoundsException.
            if (target.equals("mix")) { x = LAYOUT.mixX; z = LAYOUT.mixZ; }
            else if (target.equals("board")) { x = (LAYOUT.boardX0 + LAYOUT.boardX1) * 0.5f; z = LAYOUT.boardZ1 - 0.075f; }
            else { int s = Integer.parseInt(target); x = LAYOUT.slots[s][0]; z = LAYOUT.slots[s][2]; }
            // The height is set slightly above the palette top so the point lies on its surface.
            p = PaletteGeometry.transform(m, 0, 0, 0).transformPosition(
                new Vector3f(x, LAYOUT.topY + 0.009375f, z));
        }
        // В принудительном приседе глаза ниже: берём высоту глаз для позы приседа.
        class_243 eye = forceSneak
            ? client.field_1724.method_19538().method_1031(0, client.field_1724.method_18381(class_4050.field_18081), 0)
            : client.field_1724.method_33571();
        double dx = p.x - eye.field_1352;
        double dy = p.y - eye.field_1351;
        double dz = p.z - eye.field_1350;
        // The angle result is scaled by 180/π to degrees and shifted by 90 to become yaw; pitch is
        // negated, using horizontal distance sqrt(dx²+dz²) against dy.
        float yaw = (float) (class_3532.method_15349(dz, dx) * (180 / Math.PI)) - 90;
        float pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
        // Writes the same angles into field_5982 and field_6004 as well, so both stored pairs hold
        // the new view.
        client.field_1724.field_5982 = yaw;
        client.field_1724.field_6004 = pitch;
        LOG.info("[autotest] aim {} -> yaw {} pitch {} dist {}", target, yaw, pitch, Math.sqrt(dx * dx + dy * dy + dz * dz));
        return 1;
    }

    private static int target()
    {
        var client = class_310.method_1551();
        // A null hit result is logged as "null" for its type and "-" for its position.
        var hit = client.field_1765;
        LOG.info("[autotest] target furniture={} pos={} sub={} vanilla={} at {} sneaking={}",
            FurnitureTarget.has(), FurnitureTarget.pos(), FurnitureTarget.subKey(),
            hit == null ? "null" : hit.method_17783(),
            hit == null ? "-" : hit.method_17784(),
            client.field_1724 != null && client.field_1724.method_5715());
        return 1;
    }

    private static int tool(DirectPaintingController controller)
    {
        var stack = class_310.method_1551().field_1724.method_6047();
        var preview = controller.previewTool(stack);
        LOG.info("[autotest] tool id={} case={} preview={}", ClientToolRegistry.toolItemId(stack), BrushCaseClient.isCase(stack), preview);
        return 1;
    }

    private static int sneak(boolean on)
    {
        // The key is pressed or released immediately, not only on the next tick. Any word other
        // than "on" turns sneaking off.
        forceSneak = on;
        class_310.method_1551().field_1690.field_1832.method_23481(on);
        LOG.info("[autotest] sneak {}", on);
        return 1;
    }

    private static int dump(ArtistsWorld world, DirectPaintingController controller)
    {
        var m = nearest(world);
        if (m == null)
        {
            LOG.info("[autotest] dump: no mount");
            return 0;
        }
        var pal = world.palette(m.paintingId());
        var sb = new StringBuilder();
        // Each slot is written as RRGGBB:units:Llevel with alpha masked off, or "-" when empty.
        // For example argb 0xFF3366CC with 5 units at level 2 gives "3366CC:5:L2". The trailing
        // space is trimmed below.
        for (var d : pal.slots()) sb.append(d.empty() ? "-" : String.format("%06X:%d:L%d", d.argb() & 0xFFFFFF, d.units(), d.level())).append(' ');
        var mix = pal.mix();
        // A null hover is logged as "none".
        var hover = controller.paletteHover();
        LOG.info("[autotest] palette {} slots [{}] mix {} streak {} hover {}",
            m.paintingId(), sb.toString().trim(),
            mix.empty() ? "-" : String.format("%06X:%d:L%d", mix.argb() & 0xFFFFFF, mix.units(), mix.level()),
            String.format("%06X", pal.streakArgb() & 0xFFFFFF),
            hover == null ? "none" : hover.target());
        return 1;
    }
}
