// Stand-in host session: a fresh stand-in client that a run or a test drives as the player and the server would.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.daldelin.furniture.api.client.FurnitureClientApi;
import com.daldelin.furniture.client.FurnitureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1921;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class Host {
    /** One recorded vertex: the layer it went to and every attribute it was given. */
    public static final class Vertex {
        public final class_1921 layer;
        public final float x;
        public final float y;
        public final float z;
        public int color;
        public float u;
        public float v;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        Vertex(class_1921 layer, float x, float y, float z) {
            this.layer = layer;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private record Context(class_4587 matrixStack, class_4184 camera, class_4597 consumers, class_4604 frustum)
            implements WorldRenderContext {
    }

    public final class_310 client;
    private CommandDispatcher<FabricClientCommandSource> commands;

    private Host() {
        client = new class_310();
    }

    /** A fresh client, with every Fabric event and registry and the furniture stand-in emptied. */
    public static Host start() {
        Event.clearAll();
        PayloadTypeRegistry.clearAll();
        ClientPlayNetworking.clearAll();
        FurnitureClientApi.clear();
        FurnitureTarget.clear();
        return new Host();
    }

    /** Loads the mods on the classpath from their fabric.mod.json. */
    public Host load() {
        KnotClient.loadMods();
        return this;
    }

    /** Joins a new world as a player at a position, looking along yaw and pitch. */
    public void join(double x, double y, double z, float yaw, float pitch) {
        client.field_1687 = new class_638();
        class_746 player = new class_746(client);
        player.method_5814(x, y, z);
        player.method_36456(yaw);
        player.method_36457(pitch);
        client.field_1724 = player;
        class_634 handler = new class_634();
        client.setNetworkHandler(handler);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157());
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        client.setNetworkHandler(null);
        client.field_1724 = null;
        client.field_1687 = null;
        commands = null;
    }

    public void loadChunk(int x, int z) {
        client.field_1687.method_2935().setLoaded(x, z, true);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(client.field_1687, new class_2818(new class_1923(x, z)));
    }

    public void unloadChunk(int x, int z) {
        client.field_1687.method_2935().setLoaded(x, z, false);
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(client.field_1687, new class_2818(new class_1923(x, z)));
    }

    public void setBlock(int x, int y, int z, class_2680 state) {
        client.field_1687.setBlockState(new class_2338(x, y, z), state);
    }

    /** Puts the stack in the selected hotbar slot. */
    public void hold(class_1799 stack) {
        client.field_1724.method_31548().field_7547[client.field_1724.method_31548().field_7545] = stack;
    }

    /** Turns the player so its eyes look at the point. */
    public void lookAt(double x, double y, double z) {
        class_746 player = client.field_1724;
        double dx = x - player.method_23317();
        double dy = y - player.method_23320();
        double dz = z - player.method_23321();
        player.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    public void tick() {
        client.method_1574();
    }

    /** Draws one frame after entities, from the player's eyes, and returns every vertex drawn. */
    public List<Vertex> frame() {
        RenderSystem.replayQueue();
        List<Vertex> vertices = new ArrayList<>();
        class_4597 consumers = layer -> new class_4588() {
            private Vertex current;

            @Override
            public class_4588 method_22912(float x, float y, float z) {
                current = new Vertex(layer, x, y, z);
                vertices.add(current);
                return this;
            }

            @Override
            public class_4588 method_39415(int argb) {
                current.color = argb;
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                current.u = u;
                current.v = v;
                return this;
            }

            @Override
            public class_4588 method_22922(int overlay) {
                return this;
            }

            @Override
            public class_4588 method_60803(int light) {
                current.light = light;
                return this;
            }

            @Override
            public class_4588 method_22914(float x, float y, float z) {
                current.normalX = x;
                current.normalY = y;
                current.normalZ = z;
                return this;
            }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(
                new Context(new class_4587(), client.field_1773.method_19418(), consumers, null));
        return vertices;
    }

    /** A key press or release (GLFW key codes). */
    public void key(int key, boolean down) {
        client.field_1774.method_1466(client.method_22683().method_4490(), key, 0, down ? 1 : 0, 0);
    }

    /** A mouse button press or release (0 left, 1 right). */
    public void mouse(int button, boolean down) {
        client.field_1729.method_1601(client.method_22683().method_4490(), button, down ? 1 : 0, 0);
    }

    public void cursor(double x, double y) {
        client.field_1729.method_1600(client.method_22683().method_4490(), x, y);
    }

    public void scroll(double vertical) {
        client.field_1729.method_1598(client.method_22683().method_4490(), 0, vertical);
    }

    /** Plays the server: the payload reaches the client through its codec and receiver. */
    public void deliver(class_8710 payload) {
        ClientPlayNetworking.deliver(payload);
    }

    /** What the client sent, oldest first. */
    public List<ClientPlayNetworking.Sent> sent() {
        return ClientPlayNetworking.sent();
    }

    /** A chat line; one starting with a slash runs as a client command. */
    public int chat(String line) {
        if (!line.startsWith("/")) return 0;
        return commands.execute(line.substring(1), () -> client);
    }

    /** The item's tooltip: its name line, then what the tooltip listeners add. */
    public List<class_2561> tooltip(class_1799 stack, boolean advanced) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(String.valueOf(stack.method_7909())));
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, class_1792.class_9635.field_51353,
                advanced ? class_1836.field_41071 : class_1836.field_41070, lines);
        return lines;
    }
}
