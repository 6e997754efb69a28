package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

import java.util.Collections;

/**
 * The lists of other users that the user follows (starred baskets).
 */
public class StarredBasketsRepository extends ObjectRepository<Basket> {

    StarredBasketsRepository(RepositoryManager manager) {
        super(manager, Type.STARRED_BASKETS, Basket.class);
    }

    /** @return whether the user follows the basket */
    public boolean isStarred(Basket basket) {
        // A null basket is never starred. A basket counts as followed only while it has a live
        // row.
        return basket != null && liveRow(basket.getId()) != null;
    }

    /** @return a request that follows the basket (sent with the next sync); yields true */
    public BaseRequest<Boolean> star(Basket basket) {
        return request(() -> {
            // Starring a basket again overwrites its stored copy.
            save(basket.getId(), toJson(basket));
            return true;
        });
    }

    /** @return a request that stops following the basket (sent with the next sync); yields whether it was followed */
    public BaseRequest<Boolean> unstar(Basket basket) {
        // The basket must not be null. The delete result says whether the basket had been
        // followed.
        return request(() -> delete(Collections.singletonList(basket.getId())));
    }
}
