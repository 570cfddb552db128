/*
 * Starts the client host and checks that Knot loads exactly one mod, 'votiveartists 1.0.0'.
 * Joining a world must make the client send two packets whose first bytes are 9 and then 1. Every
 * client mixin class named in the mixin config must also resolve. fabric.mod.json's first mixins
 * entry names that config.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Fabric starts the mod from fabric.mod.json. */
class StartTest {
    private static JsonObject resource(String name) throws Exception {
        // A missing resource gives a null stream, so the reader fails before any parsing happens.
        try (Reader reader = new InputStreamReader(StartTest.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void fabricInitialisesTheModWhichHandshakesOnJoin() throws Exception {
        Host host = Host.start();
        assertEquals(List.of("votiveartists 1.0.0"), KnotClient.loadMods());
        host.join(0.5, 64, 0.5, 0, 0);
        assertEquals(List.of(9, 1), host.sent().stream().map(sent -> (int) sent.bytes()[0]).toList());

        // The inner call reads fabric.mod.json, and its first mixins string is the name of a
        // second resource, which the outer call reads.
        JsonObject mixins = resource(resource("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        for (JsonElement mixin : mixins.getAsJsonArray("client")) {
            // Passing false means the class is only located, not initialised, so none of its
            // static code runs.
            Class.forName(mixins.get("package").getAsString() + "." + mixin.getAsString(), false, getClass().getClassLoader());
        }
    }
}
