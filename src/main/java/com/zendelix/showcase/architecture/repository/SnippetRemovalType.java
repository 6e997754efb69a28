package com.zendelix.showcase.architecture.repository;

import androidx.lifecycle.MutableLiveData;

import com.zendelix.showcase.data.paging.PagedResult;

/**
 * The pages a paged list has loaded, as they change (see {@link com.zendelix.showcase.viewmodel.PagedSource}).
 * Items taken out of the list stay pending until the removal is applied with a
 * {@link RemovalAction} or undone.
 *
 * @param <T> the item type
 */
public class SnippetRemovalType<T> extends MutableLiveData<PagedResult<T>> {

    /** What applying a pending removal does with the removed items. */
    public enum RemovalAction {
        /** The items are deleted. */
        DELETE,
        /** The items are restored (taken out of the deleted ones). */
        RESTORE
    }
}
