package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's lists (baskets). A basket's content is its {@code items}: the ids of the objects,
 * newest first. Besides the lists the user makes, every user has the lists of {@link BasketId}.
 */
public class BasketsRepository extends ObjectRepository<Basket> {

    /** The lists every user has, with fixed ids; they are made when something is first put in. */
    public enum BasketId {
        /**
         * These ids are the store ids of the fixed lists. Changing one loses the stored list that
         * has the old id.
         */
        MY_MAP("my_map"),
        RECENTLY_VIEWED("recently_viewed"),
        DEFAULT("default"),
        DONE("done"),
        PLANNED("planned");

        private final String localId;

        BasketId(String localId) {
            this.localId = localId;
        }

        public String getLocalId() {
            return localId;
        }

        /** @return the list with this id, or null for any other id */
        public static BasketId asBasketId(String id) {
            // A null or unknown id matches none and yields null.
            for (BasketId basketId : values()) {
                if (basketId.localId.equals(id)) {
                    return basketId;
                }
            }
            return null;
        }

        public static Collection<String> allLocalIds() {
            final List<String> ids = new ArrayList<>();

            for (BasketId basketId : values()) {
                ids.add(basketId.localId);
            }

            return ids;
        }
    }

    /** Operations on baskets. */
    public static final class Utils {

        /** What {@link #updateItems} does with the object. */
        public enum BasketOp {
            ADD,
            REMOVE
        }

        private Utils() {
        }
    }

    BasketsRepository(RepositoryManager manager) {
        super(manager, Type.BASKETS, Basket.class);
    }

    /** @return a request for the number of the user's own lists (the {@link BasketId} lists not counted) */
    public BaseRequest<Integer> getCountRequest() {
        // Counts at run time only the live rows whose id is not a fixed list id.
        return request(() -> {
            int count = 0;

            for (SyncObject object : liveRows()) {
                if (BasketId.asBasketId(object.getId()) == null) {
                    count++;
                }
            }

            return count;
        });
    }

    /**
     * @return a request that puts the object first in the basket ({@link Utils.BasketOp#ADD}) or
     * takes it out; a {@link BasketId} basket is made when missing. The request yields the changed
     * basket, or null when there is no such basket.
     */
    public BaseRequest<Basket> updateItems(String basketId, Utils.BasketOp operation, String id) {
        return request(() -> {
            // The store stays locked from the read to the save, so two updates of one basket can't
            // overwrite each other's items.
            synchronized (store()) {
                final SyncObject stored = liveRow(basketId);
                final ObjectNode json;

                if (stored != null) {
                    json = stored.getJson();
                } else if (BasketId.asBasketId(basketId) != null) {
                    // A missing fixed list starts with only its id and type; the items are set
                    // below.
                    json = mapper().createObjectNode().put("id", basketId).put("type", "basket");
                } else {
                    // A missing basket that is not a fixed list is not made, and nothing is saved.
                    return null;
                }

                // The items array is rebuilt: ADD puts the object first, then come the old items
                // minus any with the same id. An object is therefore held at most once, and adding
                // it again moves it to the front. Example: [b, a] with ADD a gives [a, b]; with
                // REMOVE b it then gives [a]. Removing an absent id still saves the unchanged
                // list.
                final ArrayNode items = mapper().createArrayNode();

                if (operation == Utils.BasketOp.ADD) {
                    items.addObject().put("id", id);
                }

                // With no items field, path() yields a missing node and the loop runs zero times.
                for (JsonNode item : json.path("items")) {
                    if (!id.equals(item.path("id").asText())) {
                        items.add(item);
                    }
                }

                json.set("items", items);

                return save(basketId, json);
            }
        });
    }

    /** @return a request for the user's stored baskets, as snippets */
    public BaseRequest<List<BasketSnippet>> loadBaskets() {
        return request(() -> {
            final List<BasketSnippet> baskets = new ArrayList<>();

            for (SyncObject object : liveRows()) {
                baskets.add(mapper().convertValue(object.getJson(), BasketSnippet.class));
            }

            return baskets;
        });
    }

    /** @return a request that stores a new basket with the title holding the objects (sent with the next sync) */
    public BaseRequest<Basket> create(String title, Collection<String> ids) {
        return request(() -> {
            // Items keep the given order; duplicate ids are not removed.
            final ObjectNode json = mapper().createObjectNode().put("type", "basket").put("title", title);
            final ArrayNode items = json.putArray("items");

            for (String id : ids) {
                items.addObject().put("id", id);
            }

            // The id is made on the device; the basket is stored under it.
            final String id = newId();
            json.put("id", id);

            return save(id, json);
        });
    }

    /** @return a request for the ids of the objects in the stored basket, newest first; empty when there is no such basket */
    public BaseRequest<List<String>> loadItemIds(String basketId) {
        return request(() -> {
            final List<String> ids = new ArrayList<>();
            final SyncObject basket = liveRow(basketId);

            if (basket != null) {
                for (JsonNode item : basket.getJson().path("items")) {
                    // An item without an id adds an empty string.
                    ids.add(item.path("id").asText());
                }
            }

            return ids;
        });
    }

    /** @return whether the stored basket holds the object */
    public boolean isContainedIn(String basketId, String ooiId) {
        // Not a request: the store is read on the calling thread.
        final SyncObject basket = liveRow(basketId);

        return basket != null && holds(basket, ooiId);
    }

    /** @return whether one of the stored baskets holds the object */
    public boolean isContainedInAny(String ooiId, String... basketIds) {
        for (String basketId : basketIds) {
            if (isContainedIn(basketId, ooiId)) {
                return true;
            }
        }

        return false;
    }

    /** @return the ids of the stored baskets that hold the object */
    public Collection<String> getContainingBaskets(String ooiId) {
        final List<String> ids = new ArrayList<>();

        for (SyncObject basket : liveRows()) {
            if (holds(basket, ooiId)) {
                ids.add(basket.getId());
            }
        }

        return ids;
    }

    private static boolean holds(SyncObject basket, String ooiId) {
        for (JsonNode item : basket.getJson().path("items")) {
            if (ooiId.equals(item.path("id").asText())) {
                return true;
            }
        }

        return false;
    }
}
