/*
 * Wraps one raw message body as a Fabric custom payload on the channel named by Protocol.CHANNEL.
 * registerTypes() registers the same ID and codec for both client-to-server and server-to-client
 * play traffic.
 */
package com.daldelin.artists.mod.net;

import com.daldelin.artists.common.Protocol;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** The custom-payload wrapper carrying one encoded {@code votiveartists:main} message body. */
public record ArtistsPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<ArtistsPayload> ID = new class_8710.class_9154<>(class_2960.method_60654(Protocol.CHANNEL));
    public static final class_9139<class_2540, ArtistsPayload> CODEC = class_9139.method_56438(
            (p, buf) -> buf.method_52983(p.data()),
            buf -> {
                // Sized from the bytes still readable, so the body is everything left in the
                // buffer; an empty buffer yields a zero-length body.
                byte[] data = new byte[buf.readableBytes()];
                buf.method_52979(data);
                return new ArtistsPayload(data);
            });

    public static void registerTypes() {
        PayloadTypeRegistry.playC2S().register(ID, CODEC);
        PayloadTypeRegistry.playS2C().register(ID, CODEC);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
