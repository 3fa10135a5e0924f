package net.minecraft.client;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's client: the game thread, its task queue, the connected server and player, the open
 * screen and the chat, which goes to a console.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PrintStream chat;
    private final int guiWidth;
    private final int guiHeight;
    private User user;
    private ServerData currentServer;
    private boolean localServer;

    private Minecraft(PrintStream chat, int guiWidth, int guiHeight) {
        this.chat = chat;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host: a new client on the calling thread, its chat printed to {@code chat}. */
    public static Minecraft start(PrintStream chat, int guiWidth, int guiHeight) {
        instance = new Minecraft(chat, guiWidth, guiHeight);
        return instance;
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public User getUser() {
        return user;
    }

    /** Runs at once on the game thread; from any other thread it waits for the next turn of the queue. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    /** Replaces the open screen: the old one is removed, the new one initialised at the GUI size. */
    public void setScreenAndShow(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) ScreenEvents.remove(old).invoker().onRemove(old);
        if (next != null) {
            next.init(guiWidth, guiHeight);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, guiWidth, guiHeight);
        }
    }

    /** Host: the player is in a world, on a server ({@code server} non-null) or in singleplayer. */
    public void enterWorld(User user, LocalPlayer player, ServerData server) {
        this.user = user;
        this.player = player;
        this.currentServer = server;
        this.localServer = server == null;
    }

    /** Host: the player left the world. */
    public void leaveWorld() {
        player = null;
        currentServer = null;
        localServer = false;
    }

    /** Host: runs the tasks other threads queued. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host: one client tick. */
    public void tick() {
        runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host: a line in the player's chat. */
    public void showChat(Component message) {
        chat.println(message.getString());
    }
}
