/*
 * Tests that the mod's handshake, opcode 9 then opcode 1, is sent again on each retry tick until
 * something ends it. A tool registry of the same version, a registry of another version and a
 * status message each end it. afterRetryDelay clears the sent log, waits and ticks once, so each
 * check sees only what that single tick sent.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The handshake and its retries. */
class HandshakeTest {
    /**
     * Clearing first drops the handshake that start already sent, so the returned list holds only
     * what the retry tick produced.
     */
    private static List<Integer> afterRetryDelay(Server server) throws InterruptedException {
        server.clearSent();
        Thread.sleep(1600);
        server.host.tick();
        return server.opcodes();
    }

    @Test
    void handshakeRepeatsUntilTheToolRegistryArrives() throws Exception {
        Server server = Server.start();
        assertEquals(List.of(9, 1), server.opcodes());
        assertEquals(31, server.sent(9).get(0).readInt(), "client features");
        assertEquals(8, server.sent(1).get(0).readInt(), "protocol version");

        assertEquals(List.of(9, 1), afterRetryDelay(server));
        server.clearSent();
        // Version 8 matches the protocol version read above, and the client still answers once
        // more with its features.
        server.registry(8);
        assertEquals(List.of(9), server.opcodes(), "features are sent again on the first registry");
        assertEquals(List.of(), afterRetryDelay(server));
    }

    @Test
    void anotherVersionEndsTheRetries() throws Exception {
        Server server = Server.start();
        // Version 7 differs from the 8 the client announced, yet the retries stop all the same.
        server.registry(7);
        assertEquals(List.of(), afterRetryDelay(server));
    }

    @Test
    void theIncompatibilityStatusEndsTheRetriesAndShowsInChat() throws IOException, InterruptedException {
        Server server = Server.start();
        // The chat line checked below is this text without its leading section-sign formatting
        // code.
        server.status("§cНесовместимая версия DaldelinArtists: обновите мод");
        assertEquals("Несовместимая версия DaldelinArtists: обновите мод", server.player().chat.getLast().getString());
        assertEquals(List.of(), afterRetryDelay(server));
    }
}
