/*
 * Plain public-field classes that Gson fills from the auction API's JSON, so each field name must
 * match its JSON key exactly, snake_case ones included. DonutApi parses AhResponse and
 * TransactionResponse from successful responses, and ApiVariants reads Item, ContainerItem and
 * ItemData to build an item's identity.
 */
package net.velnevex.client.api;

import java.util.List;
import java.util.Map;

/** Raw shapes of the API responses. Object fields may be null. */
public final class ApiModels {
    private ApiModels() {}

    /** GET /v1/auction/list/{page} */
    public static final class AhResponse {
        public int status;
        public List<Listing> result;
    }

    /** GET /v1/auction/transactions/{page} */
    public static final class TransactionResponse {
        public int status;
        public List<Purchase> result;
    }

    public static final class ErrorResponse {
        public int status;
        public String reason;
        public String message;
    }

    public static final class Listing {
        public long price;       // full price, not per-item
        public long time_left;
        public Seller seller;
        public Item item;
    }

    public static final class Purchase {
        public long price;
        public long unixMillisDateSold;
        public Seller seller;
        public Item item;
    }

    public static final class Seller {
        public String name;
        public String uuid;
    }

    public static final class Item {
        public String id;            // "minecraft:diamond_sword"
        public String display_name;
        /**
         * ApiVariants.unitPrice divides the listing price by this, treating values below 1 as 1.
         */
        public int count;
        public List<String> lore;
        public ItemData enchants;
        /** Contents of shulkers/bundles. */
        public List<ContainerItem> contents;
    }

    public static final class ContainerItem {
        public String id;
        public String display_name;
        /**
         * Summed per normalised id into the container signature, with values below 1 counted as 1.
         */
        public int count;
        public ItemData enchants;
    }

    public static final class ItemData {
        public Enchantments enchantments;
        public Trim trim;
    }

    public static final class Enchantments {
        /**
         * Keyed by enchantment id; ApiVariants drops null keys, null levels and levels of zero or
         * below.
         */
        public Map<String, Integer> levels;
    }

    public static final class Trim {
        public String material;
        public String pattern;
    }
}
