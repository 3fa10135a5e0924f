package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Fabric API's ClientReceiveMessageEvents: fired by the host for each server line (GAME, with the
 * action-bar flag) and each player chat line (CHAT). The signed message, sender and chat type are plain objects
 * here, since the mod never reads them.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = Event.create(listeners -> (message, overlay) -> {
        for (Game l : listeners) l.onReceiveGameMessage(message, overlay);
    });
    public static final Event<Chat> CHAT = Event.create(listeners -> (message, signed, sender, params, time) -> {
        for (Chat l : listeners) l.onReceiveChatMessage(message, signed, sender, params, time);
    });

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, Object sender, Object params,
                                  Instant receptionTimestamp);
    }
}
