/*
 * Pages the snippets described by the OoiDataSource parcelable in the list's arguments and keeps
 * lists backed by a device repository current. createPager registers one receiver for that
 * repository type's create, update and delete broadcasts, each of which calls refresh. onRemoval
 * turns a DELETE removal into repository deletions, grouped by snippet type or sent wholly to
 * offline maps. onCleared cancels SDK work and unregisters the receiver.
 */
package com.zendelix.showcase.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.architecture.repository.SnippetRemovalType;
import com.zendelix.showcase.content.snippet.datasource.FlagDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippets of a content list: the data source in the list's arguments ({@code ooi_data_source})
 * loaded page by page through the SDK; a list of a repository on the device is loaded again when the
 * repository reports a change. Deleting removed snippets deletes the user's tours, tracks and POIs
 * and the offline maps of an offline maps list.
 */
public class SnippetViewModel extends PagedSource<OoiSnippet> {

    private static final String ARG_DATA_SOURCE = "ooi_data_source";

    private final OAX oax;

    /**
     * One receiver instance serves all three filters, so a single unregisterReceiver call drops
     * every registration.
     */
    private final BroadcastReceiver repositoryChanges = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public SnippetViewModel(@NonNull Application application) {
        super(application);
        oax = new OAX(application);
    }

    @Nullable
    private static OoiDataSource dataSource(@Nullable Bundle arguments) {
        return arguments != null ? arguments.getParcelable(ARG_DATA_SOURCE) : null;
    }

    @Override
    public boolean isValid(@Nullable Bundle arguments) {
        final OoiDataSource source = dataSource(arguments);
        // A missing source is invalid, and so is a FlagDataSource that reports itself empty.
        return source != null && !(source instanceof FlagDataSource && ((FlagDataSource) source).isEmpty());
    }

    @Nullable
    @Override
    protected Pager<OoiSnippet> createPager(@Nullable Bundle arguments) {
        final OoiDataSource source = dataSource(arguments);
        final Repository.Type type = source != null ? source.getRepositoryType() : null;
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getApplication());
        // Unregistering first makes each pager start from no registrations, so a list rebuilt for
        // other arguments neither keeps the previous type's filters nor receives each broadcast
        // twice.
        broadcasts.unregisterReceiver(repositoryChanges);
        if (type != null) {
            // ANY_ID means a change to any item of this type refreshes the list.
            broadcasts.registerReceiver(repositoryChanges, Repository.Broadcast.createCreateIntentFilterFor(type, Repository.Broadcast.ANY_ID));
            broadcasts.registerReceiver(repositoryChanges, Repository.Broadcast.createUpdateIntentFilterFor(type, Repository.Broadcast.ANY_ID));
            broadcasts.registerReceiver(repositoryChanges, Repository.Broadcast.createDeleteIntentFilterFor(type, Repository.Broadcast.ANY_ID));
        }
        // Without a source there is no pager, and no receiver was registered above.
        return source != null ? source.createPager(oax) : null;
    }

    @Override
    protected void onRemoval(@NonNull List<OoiSnippet> removed, @NonNull SnippetRemovalType.RemovalAction action) {
        // Removals with any other action, or with nothing removed, touch no repository.
        if (action != SnippetRemovalType.RemovalAction.DELETE || removed.isEmpty()) {
            return;
        }
        final RepositoryManager manager = RepositoryManager.instance(getApplication());
        final OoiDataSource source = dataSource(getArguments());
        // In an offline maps list every removed id goes to the offline maps repository, whatever
        // the snippet type.
        if (source != null && source.getType() == OoiDataSource.OoiDataSourceType.OFFLINE_MAPS) {
            manager.getOfflineMaps().deleteByIds(CollectionUtils.asIdList(removed)).async(null);
            return;
        }
        final List<String> tours = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        final List<String> pois = new ArrayList<>();
        // For example, removing a tour, a POI, a track and a snippet of another type yields one
        // tour, one track and one POI id; the other snippet is not deleted anywhere.
        for (OoiSnippet snippet : removed) {
            if (snippet.getType() == OoiType.TOUR) {
                tours.add(snippet.getId());
            } else if (snippet.getType() == OoiType.TRACK) {
                tracks.add(snippet.getId());
            } else if (snippet.getType() == OoiType.POI) {
                pois.add(snippet.getId());
            }
        }
        // Empty groups are skipped, so no delete request is made with an empty id list; each
        // request runs without a callback.
        if (!tours.isEmpty()) {
            manager.getTours().deleteByIds(tours).async(null);
        }
        if (!tracks.isEmpty()) {
            manager.getTracks().deleteByIds(tracks).async(null);
        }
        if (!pois.isEmpty()) {
            manager.getPois().deleteByIds(pois).async(null);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        oax.cancel();
        // Without this the application-wide broadcast manager would keep the receiver, and with it
        // this view model, after it is cleared.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(repositoryChanges);
    }
}
