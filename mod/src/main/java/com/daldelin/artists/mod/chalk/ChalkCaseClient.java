/*
 * Provides key controls and tooltip lines for the chalk case. Two key bindings (Z and X by
 * default) send previous or next requests through the network client, but only while holds a case
 * the server supports is held. The constructor registers the bindings and a tooltip callback that
 * adds a colour strip and the selected colour's name. It also stores itself in a static field so
 * that key-handling code can call claims() and press(). Presses taken through press() are counted
 * in claimed and sent on the next tick().
 */
package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.client.BrushCaseClient;
import com.daldelin.artists.mod.net.ArtistsNetworkClient;
import com.daldelin.artists.mod.tablet.Tablet;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import org.lwjgl.glfw.GLFW;

public final class ChalkCaseClient {

  /**
   * Last constructed instance. Until the constructor runs it is null, and claims() then returns
   * false.
   */
  private static ChalkCaseClient instance;

  /**
   * Names indexed by the colour value that caseState() stores in element 0. Index 0 is empty.
   */
  private static final String[] NAMES = {"", "Белый", "Чёрный", "Оранжевый", "Пурпурный", "Голубой",
      "Жёлтый", "Лаймовый", "Розовый", "Серый", "Светло-серый", "Бирюзовый", "Фиолетовый",
      "Синий", "Коричневый", "Зелёный", "Красный"};

  private final ArtistsNetworkClient network;
  private final class_304 prev;
  private final class_304 next;
  /**
   * Pending claimed presses: index 0 counts previous, index 1 counts next. tick() drains them to
   * zero.
   */
  private final int[] claimed = new int[2];

  public ChalkCaseClient(ArtistsNetworkClient network) {
    this.network = network;
    this.prev = KeyBindingHelper.registerKeyBinding(new class_304("key.votiveartists.chalk_prev",
        class_3675.class_307.field_1668, GLFW.GLFW_KEY_Z, "key.categories.votiveartists"));
    this.next = KeyBindingHelper.registerKeyBinding(new class_304("key.votiveartists.chalk_next",
        class_3675.class_307.field_1668, GLFW.GLFW_KEY_X, "key.categories.votiveartists"));
    instance = this;
    ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
      if (!ChalkInput.holdsCase(stack)) {
        return;
      }
      // Element 0 is the selected colour, and element c holds the amount of colour c. A value
      // above zero means the case has it.
      int[] state = ChalkInput.caseState(stack);
      // Palette strip: the selected colour is a full block, colours not in the case are greyed out.
      class_5250 row = class_2561.method_43473();
      for (int color = ChalkFace.WHITE; color <= ChalkFace.RED; color++) {
        boolean has = state[color] > 0;
        int rgb = has ? ChalkFace.rgb(color) : 0x3A3A3A;
        row.method_10852(class_2561.method_43470(color == state[0] ? "█" : "▌").method_10862(
            class_2583.field_24360.method_27703(class_5251.method_27717(rgb))));
      }
      // Inserted at indexes 1 and 2, so the strip and the selection line follow the first tooltip
      // line.
      lines.add(1, row);
      int sel = state[0];
      lines.add(2, class_2561.method_43470("Выбран: ").method_27692(class_124.field_1080).method_10852(
          state[sel] > 0 ? class_2561.method_43470(NAMES[sel]).method_10862(
              class_2583.field_24360.method_27703(class_5251.method_27717(ChalkFace.rgb(sel))))
              : class_2561.method_43470(NAMES[sel] + " — нет в наборе").method_27692(class_124.field_1063)));
    });
  }

  public void tick(class_310 client) {
    boolean holding = holding(client);
    // Each loop takes every queued press. When the player is not holding a case, the presses are
    // still taken and dropped, so they are not sent later.
    while (prev.method_1436()) {
      if (holding) {
        network.sendChalkCase(Protocol.CHALK_CASE_PREV);
      }
    }
    while (next.method_1436()) {
      if (holding) {
        network.sendChalkCase(Protocol.CHALK_CASE_NEXT);
      }
    }
    // The count is decremented whether or not a request is sent, so claimed presses never carry
    // over to a later tick.
    while (claimed[0] > 0) {
      if (holding) {
        network.sendChalkCase(Protocol.CHALK_CASE_PREV);
      }
      claimed[0]--;
    }
    while (claimed[1] > 0) {
      if (holding) {
        network.sendChalkCase(Protocol.CHALK_CASE_NEXT);
      }
      claimed[1]--;
    }
  }

  private boolean holding(class_310 client) {
    class_1799 main = client.field_1724 == null ? null : client.field_1724.method_6047();
    // This needs a main-hand stack, either no open screen or an active tablet pen, and a chalk
    // case or brush case that the server reports as supported.
    return main != null && (client.field_1755 == null || Tablet.penActive(client))
        && (ChalkInput.holdsCase(main) && network.chalkCaseSupported()
        || BrushCaseClient.isCase(main) && network.brushCaseSupported());
  }

  public static boolean claims(class_3675.class_306 key) {
    ChalkCaseClient value = instance;
    // The unknown key never counts as a match for either binding.
    return value != null && key != null && !key.equals(class_3675.field_16237)
        && (key.equals(KeyBindingHelper.getBoundKeyOf(value.prev))
        || key.equals(KeyBindingHelper.getBoundKeyOf(value.next)))
        && value.holding(class_310.method_1551());
  }

  public static boolean press(class_3675.class_306 key) {
    if (!claims(key)) {
      return false;
    }
    ChalkCaseClient value = instance;
    // claims() has already matched the key to one of the two bindings, so any key that is not the
    // previous binding counts as next. If both bindings share one key, it counts as previous.
    if (key.equals(KeyBindingHelper.getBoundKeyOf(value.prev))) {
      value.claimed[0]++;
    } else {
      value.claimed[1]++;
    }
    return true;
  }
}
