package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collection helpers. The null-safe ones treat a null collection as an empty one.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A modifiable list holding just the given element. */
    public static <T> List<T> wrap(T element) {
        // Capacity 1 fits the single element; the list can still grow.
        List<T> list = new ArrayList<>(1);
        list.add(element);
        return list;
    }

    /** A modifiable set holding just the given element. */
    public static <T> Set<T> wrapInSet(T element) {
        // A LinkedHashSet, so elements added later keep their insertion order.
        Set<T> set = new LinkedHashSet<>(1);
        set.add(element);
        return set;
    }

    /** The ids of the items in their order; empty for null. */
    public static List<String> asIdList(Collection<? extends Identifiable> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (Identifiable item : items) {
                // A null item throws a NullPointerException here. A null id is added as it is.
                ids.add(item.getId());
            }
        }
        return ids;
    }

    /** The distinct ids of the items in their order; empty for null. */
    public static Set<String> asIdSet(Collection<? extends Identifiable> items) {
        // A duplicate id keeps its first position. The ids a, b, a give [a, b].
        return new LinkedHashSet<>(asIdList(items));
    }

    /** The list itself, or an empty list for null. */
    public static <T> List<T> safe(List<T> list) {
        // Returns the argument itself, not a copy. The empty list for null cannot be modified, so
        // callers must not add to the result.
        return list != null ? list : Collections.emptyList();
    }

    /** The set itself, or an empty set for null. */
    public static <T> Set<T> safe(Set<T> set) {
        // As above: for null, the result is an unmodifiable empty set.
        return set != null ? set : Collections.emptySet();
    }

    /** A modifiable copy of the list; empty for null. */
    public static <T> List<T> safeCopy(List<T> list) {
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** A modifiable copy of the set in its order; empty for null. */
    public static <T> Set<T> safeCopy(Set<T> set) {
        return set != null ? new LinkedHashSet<>(set) : new LinkedHashSet<>();
    }

    /** Removes the null elements from the collection (if there is one). */
    public static void removeNulls(Collection<?> collection) {
        if (collection != null) {
            // Changes the collection in place, so it must support removal.
            collection.removeIf(element -> element == null);
        }
    }
}
