/*
 * Base view model for a list screen that loads pages through a subclass's Pager. load stores the
 * arguments and starts the first page. loadMore appends the next page, and refresh or
 * refresh(owner) start over. Every outcome is set on the single result LiveData. Only one page
 * request runs at a time, and request is also the token that lets a late answer know it is stale.
 * replaceItems, undoRemoval and applyRemoval share beforeRemoval, the snapshot of the list before
 * the first pending change.
 */
package com.zendelix.showcase.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.architecture.repository.SnippetRemovalType;
import com.zendelix.showcase.data.paging.PagedResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a paged list page by page for a list screen and keeps what it loaded across view
 * recreation. The list is described by the screen's arguments; a subclass makes the pager for
 * them. Items taken out of the list (replaceItems) can be put back (undoRemoval) until the
 * removal is applied.
 *
 * @param <T> the item type
 */
public abstract class PagedSource<T> extends AndroidViewModel {

    /**
     * The one LiveData that load hands out for the view model's lifetime; pages, failures and
     * removals are all set on it.
     */
    private final SnippetRemovalType<T> result = new SnippetRemovalType<>();

    @Nullable
    private Bundle arguments;
    @Nullable
    private Pager<T> pager;
    /**
     * Non-null only while a page loads; loadMore waits for it to clear, and loadPage drops answers
     * once it points to another request.
     */
    @Nullable
    private BaseRequest<List<T>> request;
    /** The items before a pending removal; null when none is pending. */
    @Nullable
    private List<T> beforeRemoval;

    protected PagedSource(@NonNull Application application) {
        super(application);
    }

    /** The pager of the list the arguments describe, or null when they describe none. */
    @Nullable
    protected abstract Pager<T> createPager(@Nullable Bundle arguments);

    /** Whether the arguments describe a list this source can load. */
    public abstract boolean isValid(@Nullable Bundle arguments);

    /** Whether the list can be loaded again from its start (pull to refresh). */
    public boolean canRefresh(@Nullable Bundle arguments) {
        return isValid(arguments);
    }

    /**
     * Starts loading the first page unless a list is loaded already.
     *
     * @return the pages as they load, or null when the arguments describe no list
     */
    @Nullable
    public SnippetRemovalType<T> load(@Nullable Bundle arguments) {
        if (!isValid(arguments)) {
            return null;
        }
        // pager is null before the first load, after refresh(owner), or when createPager gave
        // none. So while a list is loaded, new arguments are ignored.
        if (pager == null) {
            this.arguments = arguments;
            start();
        }
        return result;
    }

    /** Loads the next page, unless one is loading or there is none. */
    public void loadMore() {
        // Passing the current value as the previous result makes the next page extend it rather
        // than start a new list.
        if (pager != null && request == null && pager.hasNext()) {
            loadPage(pager, result.getValue());
        }
    }

    /** Loads the list again from its first page. */
    public void refresh() {
        // Does nothing before the first load, since no arguments are known yet.
        if (arguments != null) {
            start();
        }
    }

    /** Forgets the list and the owner's observers, so that the next load starts over. */
    public void refresh(@NonNull LifecycleOwner owner) {
        // Neither arguments nor the current value are cleared, so observers of the next load see
        // the old list until its first page arrives.
        result.removeObservers(owner);
        cancel();
        pager = null;
    }

    /** Shows these items instead of the loaded ones; the loaded ones come back with undoRemoval. */
    public void replaceItems(@NonNull List<T> items) {
        final PagedResult<T> current = result.getValue();
        // Only the first replaceItems of a pending removal takes the snapshot, so undo restores
        // the list as it was before the first of several changes.
        if (beforeRemoval == null) {
            beforeRemoval = current != null ? new ArrayList<>(current.getItems()) : new ArrayList<>();
        }
        // The total shrinks by the number of items taken out. Example: a total of 50 with 20
        // loaded, replaced by 18 items, gives 50 - (20 - 18) = 48.
        result.setValue(PagedResult.first(new ArrayList<>(items), pager,
                current != null ? current.getResponse().getTotalCount() - (current.getItems().size() - items.size()) : items.size()));
    }

    /** Puts back the items of the pending removal. */
    public void undoRemoval() {
        if (beforeRemoval != null) {
            final PagedResult<T> current = result.getValue();
            // The reverse of replaceItems: a total of 48 with 18 shown and 20 in the snapshot
            // gives 48 + 20 - 18 = 50.
            result.setValue(PagedResult.first(beforeRemoval, pager,
                    current != null ? current.getResponse().getTotalCount() + beforeRemoval.size() - current.getItems().size() : beforeRemoval.size()));
            // Cleared so that a later applyRemoval finds nothing pending.
            beforeRemoval = null;
        }
    }

    /** Deletes the items of the pending removal. */
    public void commitRemoval() {
        applyRemoval(SnippetRemovalType.RemovalAction.DELETE);
    }

    /** Applies the pending removal to the items taken out of the list. */
    public void applyRemoval(@NonNull SnippetRemovalType.RemovalAction action) {
        if (beforeRemoval == null) {
            return;
        }
        final PagedResult<T> current = result.getValue();
        // The removed items are the snapshot minus what is shown, compared with equals. Snapshot
        // A, B, C with A, C shown gives [B]. removeAll drops every equal copy.
        final List<T> removed = new ArrayList<>(beforeRemoval);
        if (current != null) {
            removed.removeAll(current.getItems());
        }
        // Cleared before onRemoval, so an undo after the removal is applied does nothing.
        beforeRemoval = null;
        onRemoval(removed, action);
    }

    /** Does what the removal means for the removed items, e.g. deletes them; nothing by default. */
    protected void onRemoval(@NonNull List<T> removed, @NonNull SnippetRemovalType.RemovalAction action) {
    }

    @Nullable
    protected Bundle getArguments() {
        return arguments;
    }

    private void start() {
        // Cancels any page in flight, and drops a pending removal without calling onRemoval.
        cancel();
        beforeRemoval = null;
        pager = createPager(arguments);
        // With no pager, nothing loads and result keeps whatever it held.
        if (pager != null) {
            loadPage(pager, null);
        }
    }

    private void loadPage(@NonNull Pager<T> from, @Nullable PagedResult<T> previous) {
        // Each page is a fresh request from the pager, stored so the answer can tell whether it is
        // still current.
        final BaseRequest<List<T>> next = from.next();
        request = next;
        next.async(items -> {
            // A cancelled or replaced request's answer is ignored here.
            if (request != next) {
                return;
            }
            request = null;
            // A null answer counts as a failed page; the previous result is kept in the failure so
            // that the items loaded so far stay.
            if (items == null) {
                result.setValue(PagedResult.failed(previous, from, new IOException("The page could not be loaded")));
            } else if (previous == null) {
                result.setValue(PagedResult.first(items, from, null));
            } else {
                result.setValue(previous.next(items, null));
            }
        });
    }

    private void cancel() {
        if (request != null) {
            // Cancelling also clears the token, so a late answer from this request is dropped at
            // the check in loadPage.
            request.cancel();
            request = null;
        }
    }

    @Override
    protected void onCleared() {
        cancel();
    }
}
