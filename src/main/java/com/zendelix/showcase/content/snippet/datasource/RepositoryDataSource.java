/*
 * Lists the snippets of one repository on the device. Each page loads the repository whole through
 * RepositoryManager, keeps the titles that contain the filter text, ignoring case, and then cuts
 * out the page asked for. Basket queries pass their excluded ids to the load. The query is
 * parcelled as its type identifier, excluded ids and filter query, and rebuild makes a query of
 * the same type from these parts.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The user's objects of one repository that the device keeps (lists, tours, My Map ...), narrowed
 * by the query's filter text and, for lists, without the excluded ids.
 */
public class RepositoryDataSource extends OoiDataSource {

    public static final Parcelable.Creator<RepositoryDataSource> CREATOR = new Parcelable.Creator<RepositoryDataSource>() {
        @Override
        public RepositoryDataSource createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote: type identifier, excluded ids, filter query,
            // then the base's fields.
            final Repository.Type type = Repository.Type.from(source.readString());
            final List<String> excludedIds = source.createStringArrayList();
            final FilterQueryX filterQuery = readQuery(source);
            return new RepositoryDataSource(rebuild(type, excludedIds, filterQuery)).readBase(source);
        }

        @Override
        public RepositoryDataSource[] newArray(int size) {
            return new RepositoryDataSource[size];
        }
    };

    @Nullable
    private final RepositoryQuery query;

    public RepositoryDataSource(@Nullable RepositoryQuery query) {
        // The query's filter also becomes the base's filter query, so getFilterQuery returns it.
        super(query != null ? query.mFilterQuery : null);
        this.query = query;
    }

    @Nullable
    public RepositoryQuery getQuery() {
        return query;
    }

    @Nullable
    public RepositoryQuery getRepositoryQuery() {
        return query;
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.REPOSITORY_QUERY;
    }

    @Nullable
    @Override
    public Repository.Type getRepositoryType() {
        return query != null ? query.getType() : null;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count) {
        // Worked out on each page load, so every page repeats the whole repository load and text
        // match before slice cuts it.
        final List<String> excludedIds = excludedIds(query);
        final String text = query != null && query.mFilterQuery != null ? query.mFilterQuery.getQuery() : null;
        final BaseRequest<List<OoiSnippet>> all = RepositoryManager.instance(oax.getContext())
                .loadSnippets(query != null ? query.getType() : null, excludedIds);

        return slice(new TransformOptionalRequest<List<OoiSnippet>, List<OoiSnippet>>(all) {
            @Override
            public List<OoiSnippet> to(List<OoiSnippet> snippets) {
                // Null or blank text returns the list as it is, so the total that slice reports is
                // the repository's full count.
                if (snippets == null || text == null || text.trim().isEmpty()) {
                    return snippets;
                }
                // Both sides are lower-cased with the root locale, so "Alp" matches the title
                // "Alpine Hut" whatever the device language.
                final String needle = text.trim().toLowerCase(Locale.ROOT);
                final List<OoiSnippet> matches = new ArrayList<>();
                for (OoiSnippet snippet : snippets) {
                    // A snippet without a title never matches a non-blank text.
                    if (snippet.getTitle() != null && snippet.getTitle().toLowerCase(Locale.ROOT).contains(needle)) {
                        matches.add(snippet);
                    }
                }
                // slice counts the total from the matches; for example, 7 matching titles out of
                // 40 give a total of 7.
                return matches;
            }
        }, offset, count);
    }

    private static List<String> excludedIds(@Nullable RepositoryQuery query) {
        // Only basket queries carry excluded ids, and they are copied into a new list. Every other
        // query, and a null one, gets an empty list.
        return query instanceof BasketsRepositoryQuery
                ? new ArrayList<>(((BasketsRepositoryQuery) query).getExcludedIds()) : Collections.emptyList();
    }

    /** The query of the type again, with its filter and excluded ids. */
    @Nullable
    private static RepositoryQuery rebuild(@Nullable Repository.Type type, List<String> excludedIds, @Nullable FilterQueryX filterQuery) {
        // A null type from the parcel gives a null query, so the rebuilt source has no repository
        // type.
        if (type == null) {
            return null;
        }
        final RepositoryQuery.Builder builder;
        switch (type) {
            // Only baskets take back their excluded ids; every type gets the filter query below.
            case BASKETS: builder = BasketsRepositoryQuery.builder().excludeIds(excludedIds); break;
            case STARRED_BASKETS: builder = StarredBasketsRepositoryQuery.builder(); break;
            case MY_MAP: builder = MyMapRepositoryQuery.builder(); break;
            case TOURS: builder = ToursRepositoryQuery.builder(); break;
            case TRACKS: builder = TracksRepositoryQuery.builder(); break;
            case POIS: builder = PoisRepositoryQuery.builder(); break;
            case IMAGES: builder = ImagesRepositoryQuery.builder(); break;
            case COMMENTS: builder = CommentsRepositoryQuery.builder(); break;
            case CONDITIONS: builder = ConditionsRepositoryQuery.builder(); break;
            case FACILITIES: builder = FacilitiesRepositoryQuery.builder(); break;
            case CHALLENGES: builder = ChallengesRepositoryQuery.builder(); break;
            case PURCHASES: builder = PurchasesRepositoryQuery.builder(); break;
            case BUDDY_BEACON: builder = BuddyBeaconRepositoryQuery.builder(); break;
            // A type without a case here rebuilds to a null query.
            default: return null;
        }
        return builder.filterQuery(filterQuery).build();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A non-null query must return a non-null type, since its identifier is read directly. A
        // null query writes a null identifier.
        dest.writeString(query != null ? query.getType().mIdentifier : null);
        dest.writeStringList(excludedIds(query));
        writeQuery(dest, query != null ? query.mFilterQuery : null);
        super.writeToParcel(dest, flags);
    }
}
