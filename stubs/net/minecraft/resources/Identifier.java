package net.minecraft.resources;

/** Stand-in for Minecraft's Identifier: a "namespace:path" id. */
public final class Identifier {

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path" or "path" (namespace minecraft); null for null or invalid text. */
    public static Identifier tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String ns = colon > 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (!valid(ns, "_.-") || !valid(path, "_.-/")) return null;
        return new Identifier(ns, path);
    }

    /** Like tryParse, but throws on invalid text. */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        // Here an IllegalArgumentException; the game throws its own identifier exception type,
        // which is not an IllegalArgumentException.
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + text);
        return id;
    }

    private static boolean valid(String s, String extra) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
