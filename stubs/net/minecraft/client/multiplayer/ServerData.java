package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's ServerData: the multiplayer server the player is connected to. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
