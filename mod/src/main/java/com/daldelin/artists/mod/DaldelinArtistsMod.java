/*
 * Wires the client side of the mod together and hooks it into Fabric's lifecycle, tick, render and
 * chunk events. The world model, network client and painting controller are built first and linked
 * to each other before the network registers. After that come the renderers, the chalk objects and
 * the case controls. Two one-element arrays hold state shared by the event lambdas: the world last
 * seen and the earliest time for the next handshake. The tick handler drives the handshake retries
 * and then ticks each component, and chunk events feed the network, the chalk input and both world
 * caches.
 */
package com.daldelin.artists.mod;

import com.daldelin.artists.mod.chalk.ChalkCaseClient;
import com.daldelin.artists.mod.chalk.ChalkInput;
import com.daldelin.artists.mod.chalk.ChalkRenderer;
import com.daldelin.artists.mod.chalk.ChalkWorld;
import com.daldelin.artists.mod.client.ArtistsAutoTest;
import com.daldelin.artists.mod.client.ArtistsWorld;
import com.daldelin.artists.mod.client.BrushCaseClient;
import com.daldelin.artists.mod.client.DirectPaintingController;
import com.daldelin.artists.mod.client.PaintingTooltip;
import com.daldelin.artists.mod.net.ArtistsNetworkClient;
import com.daldelin.artists.mod.net.ArtistsPayload;
import com.daldelin.artists.mod.render.PaintingRenderer;
import com.daldelin.artists.mod.tablet.Tablet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;

public final class DaldelinArtistsMod implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    // Runs before the rest of setup so the payload types exist by the time network.register() runs
    // below.
    ArtistsPayload.registerTypes();
    ArtistsWorld world = new ArtistsWorld();
    ArtistsNetworkClient network = new ArtistsNetworkClient(world);
    DirectPaintingController painting = new DirectPaintingController(world, network);
    // The controller and the network client each need the other, so the setter completes the link
    // before register() is called.
    network.setPaintingController(painting);
    network.register();
    new PaintingRenderer(world, painting).register();
    ChalkWorld chalkWorld = new ChalkWorld();
    ChalkInput chalk = new ChalkInput(chalkWorld, network);
    network.setChalk(chalk, chalkWorld);
    ChalkRenderer chalkRenderer = new ChalkRenderer(chalkWorld);
    ChalkCaseClient chalkCase = new ChalkCaseClient(network);
    BrushCaseClient.register();
    Tablet.init();
    WorldRenderEvents.AFTER_ENTITIES.register(context -> {
      chalk.sampleFrame(class_310.method_1551());
      chalkRenderer.render(context);
    });
    ArtistsAutoTest.registerIfEnabled(world, painting);
    PaintingTooltip.register();
    // One-element arrays give the lambdas below mutable state they can capture; nextHandshake is a
    // wall-clock time in milliseconds.
    final long[] nextHandshake = {0};
    final Object[] activeWorld = {null};
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
      network.reset();
      activeWorld[0] = client.field_1687;
      network.sendHandshake();
      // For a join at time t, a retry can only be sent at t+1500 or later, and only if
      // shouldRetryHandshake() says one is needed.
      nextHandshake[0] = System.currentTimeMillis() + 1500;
    });
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      // Compares references, so a new world object that arrives without a JOIN event still resets
      // the network state and the retry timer.
      if (client.field_1687 != activeWorld[0]) {
        activeWorld[0] = client.field_1687;
        network.worldChanged();
        nextHandshake[0] = System.currentTimeMillis() + 1500;
      }
      // Retries need a player to be present and are spaced at least 1500 ms apart.
      if (client.field_1724 != null && network.shouldRetryHandshake()
          && System.currentTimeMillis() >= nextHandshake[0]) {
        network.sendHandshake();
        nextHandshake[0] = System.currentTimeMillis() + 1500;
      }
      // Components are ticked only after the world-change and handshake checks above.
      network.tick();
      painting.tick(client);
      chalk.tick();
      chalkCase.tick(client);
    });
    ClientChunkEvents.CHUNK_LOAD.register((clientWorld, chunk) -> {
      network.chunkLoaded(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
      chalk.chunkLoaded(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
    });
    ClientChunkEvents.CHUNK_UNLOAD.register((clientWorld, chunk) -> {
      network.chunkUnloaded(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
      chalk.chunkUnloaded(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
      // The network and chalk input are told of the unload before the cached data for that chunk
      // is dropped from both worlds.
      world.evictChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
      chalkWorld.evictChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
    });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
      activeWorld[0] = null;
      network.reset();
    });
  }
}
