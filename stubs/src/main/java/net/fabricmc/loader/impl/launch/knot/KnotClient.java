// Stand-in for Fabric Loader's client launcher: loads each fabric.mod.json on the classpath, then plays a short session.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import standin.Host;

public final class KnotClient {
    private KnotClient() {
    }

    /** Calls onInitializeClient() of every client entrypoint of every mod; returns the mod ids. */
    public static List<String> loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> ids = new ArrayList<>();
        try {
            // Unlike Fabric Loader, nothing checks dependencies, environment or versions.
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                // Only client entrypoints run, while Fabric Loader calls main entrypoints before
                // client ones.
                if (entrypoints != null && entrypoints.has("client")) {
                    for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        // A Class::member entrypoint, which Fabric Loader accepts, fails to load
                        // here.
                        Class<?> type = Class.forName(name, true, loader);
                        ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                    }
                }
                ids.add(mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("could not load the mods", e);
        }
        return ids;
    }

    /** Loads the mods, joins a world, runs two seconds of ticks and frames, and prints what the mods sent. */
    public static void main(String[] args) throws InterruptedException {
        Host host = Host.start();
        for (String mod : loadMods()) System.out.println("[knot] initialised " + mod);
        host.join(0.5, 64, 0.5, 0, 0);
        host.loadChunk(0, 0);
        for (int tick = 0; tick < 40; tick++) {
            host.tick();
            host.frame();
            Thread.sleep(50);
        }
        for (ClientPlayNetworking.Sent sent : host.sent()) {
            System.out.println("[knot] sent " + sent.id() + " " + HexFormat.ofDelimiter(" ").formatHex(sent.bytes()));
        }
        host.disconnect();
    }
}
