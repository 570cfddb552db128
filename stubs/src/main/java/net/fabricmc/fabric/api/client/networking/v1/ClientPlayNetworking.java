// Stand-in for Fabric API's ClientPlayNetworking: sent payloads are encoded and kept; received ones are decoded and handed to their receiver.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    /** One payload as it went on the wire. */
    public record Sent(class_2960 id, byte[] bytes) {
    }

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final List<Sent> SENT = new ArrayList<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while joined, for ids with a client-to-server codec. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        // Fabric also requires the server to accept this payload type, while this stub checks only
        // the connection and the codec.
        return class_310.method_1551().method_1562() != null && PayloadTypeRegistry.playC2S().codec(type.id()) != null;
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null || class_310.method_1551().method_1562() == null) throw new IllegalStateException("cannot send " + id);
        // Fabric hands the packet to the server, while here the encoded bytes are only kept in
        // SENT.
        SENT.add(new Sent(id, bytes(codec, payload)));
    }

    /** What was sent, oldest first. */
    public static List<Sent> sent() {
        return SENT;
    }

    /** Delivers a server payload through its codec to its receiver, on the client. */
    @SuppressWarnings("unchecked")
    public static void deliver(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (codec == null || handler == null) throw new IllegalStateException("nothing receives " + id);
        class_2540 buf = new class_2540();
        buf.method_52983(bytes(codec, payload));
        class_310 client = class_310.method_1551();
        // This context gives only the client, while Fabric's also gives the player and a response
        // sender.
        handler.receive(codec.decode(buf), () -> client);
    }

    public static void clearAll() {
        RECEIVERS.clear();
        SENT.clear();
    }

    private static byte[] bytes(class_9139<class_2540, class_8710> codec, class_8710 payload) {
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        return bytes;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
