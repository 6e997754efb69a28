/*
 * Works on the repositories of the RepositoryManager for the application directly, without a
 * server. It updates basket items, imports and deletes tours, and then inspects the stored JSON,
 * tour counts and sync status. Each write returns a request that is run with sync() before the
 * next assertion relies on it.
 */
package com.zendelix.sdk.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * Changes made on the device: basket items (newest first, once each), tour counts by label and
 * sync state, and what the sync status lists as not yet sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryStoreTest {

    private final RepositoryManager manager = RepositoryManager.instance(RuntimeEnvironment.getApplication());

    @Test
    public void basketItemsAreAddedFirstOnceAndRemoved() {
        final String myMap = BasketsRepository.BasketId.MY_MAP.getLocalId();
        final BasketsRepository baskets = manager.getBaskets();

        // Adding "a" a second time creates no second entry, so the stored basket holds one object
        // per id under "items".
        baskets.updateItems(myMap, BasketsRepository.Utils.BasketOp.ADD, "a").sync();
        baskets.updateItems(myMap, BasketsRepository.Utils.BasketOp.ADD, "b").sync();
        baskets.updateItems(myMap, BasketsRepository.Utils.BasketOp.ADD, "a").sync();
        assertEquals("[{\"id\":\"a\"},{\"id\":\"b\"}]",
                manager.getStore().get(Repository.Type.BASKETS, myMap).getJson().get("items").toString());

        // The removal has to be run before isContainedIn is checked.
        baskets.updateItems(myMap, BasketsRepository.Utils.BasketOp.REMOVE, "a").sync();
        assertFalse(baskets.isContainedIn(myMap, "a"));
        // getContainingBaskets returns the local ids of the baskets that hold the item.
        assertEquals(Collections.singletonList(myMap), baskets.getContainingBaskets("b"));
        // The device-side change leaves the basket's local id among the unsynced BASKETS objects
        // of the community status.
        assertEquals(Collections.singletonList(myMap),
                manager.getSyncStatus(SyncAuthority.COMMUNITY).getUnsyncedObjectIds().get(Repository.Type.BASKETS));
    }

    @Test
    public void tourCountsFollowLabelsAndDeletion() {
        final ToursRepository tours = manager.getTours();
        tours.importItems(Arrays.asList(
                ObjectRepository.toJson(Tour.builder().id("plan").labels(Collections.singletonList(Label.PLAN)).build()),
                ObjectRepository.toJson(Tour.builder().id("route").build())));

        tours.deleteByIds(Collections.singletonList("plan")).sync();

        // The deleted plan tour is no longer counted when no sync state is given, so the count for
        // PLAN is 0.
        assertEquals(Integer.valueOf(0), tours.loadTourCount(ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null).sync());
        // The route tour has no labels, so it is the one tour that lacks PLAN.
        assertEquals(Integer.valueOf(1), tours.loadTourCount(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null).sync());
        // Asking for the DELETED state finds the plan tour, so a deletion keeps the record with
        // that state rather than dropping it.
        assertEquals(Integer.valueOf(1), tours.loadTourCount(ToursRepositoryQuery.builder()
                .havingLabel(Label.PLAN).syncStates(SyncObject.State.DELETED).build(), null).sync());
        // The imported route tour counts as owned content.
        assertTrue(manager.utils().isOwnedContent(Tour.builder().id("route").build()));
    }
}
