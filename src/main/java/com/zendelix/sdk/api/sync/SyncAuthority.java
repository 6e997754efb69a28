package com.zendelix.sdk.api.sync;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A sync authority of the app and the repositories a full sync of it covers. The authority string
 * is the one of the app's sync adapter (see {@link SyncAccounts}).
 */
public enum SyncAuthority {
    /** The user's community content. The user profile comes first: its sync signs the user in. */
    COMMUNITY(Arrays.asList(
            Repository.Type.USER_PROFILE,
            Repository.Type.TOURS,
            Repository.Type.TRACKS,
            Repository.Type.POIS,
            Repository.Type.IMAGES,
            Repository.Type.COMMENTS,
            Repository.Type.CONDITIONS,
            Repository.Type.FACILITIES,
            Repository.Type.GASTRONOMIES,
            Repository.Type.BASKETS,
            Repository.Type.STARRED_BASKETS,
            Repository.Type.MY_MAP,
            Repository.Type.SOCIAL_GROUPS,
            Repository.Type.CHALLENGES,
            Repository.Type.OFFLINE_MAPS,
            Repository.Type.PURCHASES));

    /**
     * Unmodifiable, because callers get this list itself and must not change the sync order.
     */
    private final List<Repository.Type> defaultTypes;

    SyncAuthority(List<Repository.Type> defaultTypes) {
        this.defaultTypes = Collections.unmodifiableList(defaultTypes);
    }

    /**
     * @return the repositories a full sync of the authority covers, in sync order; empty for an
     * authority that is not the app's
     */
    public static List<Repository.Type> getDefaultSyncRepositoryTypesOrdered(Context context, String authority) {
        // Only the app's own authority string maps to a value; any other string, or null, gives
        // the empty list.
        final SyncAuthority syncAuthority = from(context, authority);

        return syncAuthority != null ? syncAuthority.defaultTypes : Collections.<Repository.Type>emptyList();
    }

    /** @return the authority of this authority string, or null */
    static SyncAuthority from(Context context, String authority) {
        // The app's authority is the receiver of equals, so a null argument gives null rather than
        // an exception.
        return SyncAccounts.authority(context).equals(authority) ? COMMUNITY : null;
    }

    List<Repository.Type> getDefaultTypes() {
        return defaultTypes;
    }
}
