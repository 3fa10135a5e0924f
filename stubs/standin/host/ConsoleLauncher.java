/*
 * Drives a mod's client entrypoints from console lines instead of a game window. The constructor
 * clears earlier listeners and key mappings, starts the game, and creates each client entrypoint
 * listed in fabric.mod.json. `run` then turns each line into a fired event, a command, ticks or a
 * screen action, and prints any runtime failure with a [host] prefix. Events are fired straight
 * through their invokers, with null in place of the connection objects the game would supply.
 */
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game with Fabric Loader: plays Minecraft for a console. It loads the mod named by
 * fabric.mod.json, fires the host's events from the lines it reads and prints the player's chat.
 * Settings: {@code host.gameDir} (default {@code run}), {@code host.gui} (GUI size, default {@code 640x360}).
 * README lists the lines it reads.
 */
public final class ConsoleLauncher {

    private final PrintStream out;
    private final Minecraft mc;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(System.getProperty("host.gameDir", "run"));
        new ConsoleLauncher(System.out, gameDir)
                .run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Starts the game in {@code gameDir} and loads the mod, with the player's chat printed to {@code out}. */
    public ConsoleLauncher(PrintStream out, Path gameDir) throws Exception {
        this.out = out;
        // A launch starts with no listeners or key mappings left from an earlier one in this process.
        Event.clearAll();
        KeyMapping.resetAll();
        FabricLoader.start(gameDir);
        String[] gui = System.getProperty("host.gui", "640x360").split("x");
        mc = Minecraft.start(out, Integer.parseInt(gui[0]), Integer.parseInt(gui[1]));
        source = mc::showChat;

        JsonObject mod;
        try (InputStream in = ConsoleLauncher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Language.getInstance().load(mod.get("id").getAsString());
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object entrypoint = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        // Fabric passes a command build context as the second argument, but here it is null, so a
        // mod that reads it at registration gets null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    /** Plays every line until the input ends, then leaves the world if the player is in one. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                play(line);
            } catch (RuntimeException e) {
                out.println("[host] " + line + ": " + e);
            }
        }
        if (mc.player != null) leave();
    }

    private void play(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        String[] words = line.split(" ");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "join" -> join(words.length > 1 ? words[1] : "Steve", words.length > 2 ? words[2] : "play.donutsmp.net");
            case "leave" -> leave();
            case "hold" -> hold(rest);
            case "msg" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            case "bar" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), true);
            case "chat" -> ClientReceiveMessageEvents.CHAT.invoker()
                    .onReceiveChatMessage(Component.literal(rest), null, null, null, Instant.now());
            case "hover" -> hover(rest);
            case "open" -> open(words);
            case "close" -> mc.setScreenAndShow(null);
            case "key" -> {
                // The ledger key; the next tick sees the press, as in the game.
                KeyMapping.click(GLFW.GLFW_KEY_L);
                mc.tick();
            }
            case "tick" -> {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < n; i++) mc.tick();
            }
            case "wait" -> waitFor(Long.parseLong(words[1]));
            case "screen" -> printScreen(words.length > 2 ? Integer.parseInt(words[1]) : -1,
                    words.length > 2 ? Integer.parseInt(words[2]) : -1);
            case "click" -> screen().mouseClicked(new MouseButtonEvent(Double.parseDouble(words[1]),
                    Double.parseDouble(words[2]), 0), false);
            case "scroll" -> screen().mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    0, Double.parseDouble(words[3]));
            case "press" -> screen().keyPressed(new KeyEvent(keyCode(words[1]), 0,
                    words.length > 2 && words[2].equals("ctrl") ? GLFW.GLFW_MOD_CONTROL : 0));
            case "type" -> screen().charTyped(rest);
            default -> out.println("[host] unknown line: " + line);
        }
    }

    /** A client command runs here; any other goes to the server, which the mod sees as a sent command. */
    private void command(String command) {
        if (dispatcher.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                out.println(e.getMessage());
            }
            return;
        }
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
    }

    private void join(String name, String server) {
        if (mc.player != null) leave();
        // The offline-mode profile id, derived from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        mc.enterWorld(new User(name, id), new LocalPlayer(id),
                server.equals("local") ? null : new ServerData(server, server));
        // Fabric supplies the connection's packet listener and packet sender here, but this host
        // passes null for both, leaving only the client argument.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, mc);
    }

    private void leave() {
        // Fabric passes the connection's packet listener on disconnect, but this host passes null.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
        mc.setScreenAndShow(null);
        mc.leaveWorld();
    }

    /** {@code <item> [count] [<enchantment>=<level> ...] [name=<text>]} into the main hand. */
    private void hold(String spec) {
        if (mc.player == null) {
            out.println("[host] join first");
            return;
        }
        String name = null;
        int at = spec.indexOf("name=");
        if (at >= 0) {
            name = spec.substring(at + 5);
            spec = spec.substring(0, at).strip();
        }
        String[] words = spec.split(" ");
        int count = words.length > 1 && words[1].matches("\\d+") ? Integer.parseInt(words[1]) : 1;
        ItemStack stack = stack(words[0], count, Arrays.copyOfRange(words, 1, words.length));
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        Inventory inventory = mc.player.getInventory();
        inventory.setItem(inventory.selected, stack);
    }

    /** {@code <item> [<enchantment>=<level> ...] | <text>}: a server line whose hover shows that item. */
    private void hover(String spec) {
        int bar = spec.indexOf('|');
        String[] words = spec.substring(0, bar).strip().split(" ");
        ItemStack stack = stack(words[0], 1, Arrays.copyOfRange(words, 1, words.length));
        Component message = Component.literal(spec.substring(bar + 1).strip())
                .withStyle(Style.EMPTY.withHoverEvent(new HoverEvent.ShowItem(new ItemStackTemplate(stack))));
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
    }

    /** {@code open <title> <item> <count> [<item> <count> ...]}: a chest screen holding those stacks. */
    private void open(String[] words) {
        if (mc.player == null) {
            out.println("[host] join first");
            return;
        }
        SimpleContainer chest = new SimpleContainer(Math.max(27, (words.length - 2) / 2));
        for (int i = 2; i + 1 < words.length; i += 2) {
            chest.setItem((i - 2) / 2, stack(words[i], Integer.parseInt(words[i + 1]), new String[0]));
        }
        Inventory inventory = mc.player.getInventory();
        mc.setScreenAndShow(new ContainerScreen(new ChestMenu(chest, inventory), inventory, Component.literal(words[1])));
    }

    /** A stack of a game item (registered on first use), with the {@code id=level} enchantments among the words. */
    private static ItemStack stack(String itemId, int count, String[] words) {
        Identifier id = Identifier.parse(itemId);
        Holder<Item> item = BuiltInRegistries.ITEM.get(id).map(h -> (Holder<Item>) h).orElseGet(() ->
                BuiltInRegistries.ITEM.register(id, new Item("item." + id.getNamespace() + "." + id.getPath())));
        ItemStack stack = new ItemStack(item, count);
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            if (eq < 0) continue;
            Identifier enchantment = Identifier.parse(word.substring(0, eq));
            levels.put(new Holder.Reference<>(ResourceKey.create("enchantment", enchantment), new Enchantment()),
                    Integer.parseInt(word.substring(eq + 1)));
        }
        if (!levels.isEmpty()) {
            // Books keep their enchantments stored, as in the game.
            stack.set(id.getPath().equals("enchanted_book") ? DataComponents.STORED_ENCHANTMENTS
                    : DataComponents.ENCHANTMENTS, new ItemEnchantments(levels));
        }
        return stack;
    }

    private void waitFor(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            mc.runTasks();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        mc.runTasks();
    }

    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        return mc.screen;
    }

    /** Renders the open screen once, with the mouse at x,y, and prints each text drawn, then the tooltip. */
    private void printScreen(int mouseX, int mouseY) {
        Screen screen = screen();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractBackground(g, mouseX, mouseY, 0);
        screen.extractRenderState(g, mouseX, mouseY, 0);
        out.println("[screen] " + screen.getTitle().getString());
        for (GuiGraphicsExtractor.DrawnText t : g.texts()) {
            out.println("  " + t.x() + "," + t.y() + " " + t.text());
        }
        List<Component> tooltip = g.tooltip();
        if (tooltip != null) {
            out.println("[tooltip]");
            for (Component c : tooltip) out.println("  " + c.getString());
        }
    }

    private static int keyCode(String name) {
        return switch (name) {
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "pageup" -> GLFW.GLFW_KEY_PAGE_UP;
            case "pagedown" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> {
                if (name.length() != 1 || !Character.isLetter(name.charAt(0))) {
                    throw new IllegalArgumentException("unknown key " + name);
                }
                yield GLFW.GLFW_KEY_A + Character.toLowerCase(name.charAt(0)) - 'a';
            }
        };
    }
}
