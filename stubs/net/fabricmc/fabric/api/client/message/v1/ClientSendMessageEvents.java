package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's ClientSendMessageEvents: fired by the host for a command the player sends to the server. */
public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = Event.create(listeners -> command -> {
        for (Command l : listeners) l.onSendCommandMessage(command);
    });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
