package com.zendelix.showcase.content.projectpage;

import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.content.DescriptionDialogFragment;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.List;

/**
 * What a part of a project page asks its page for.
 */
public enum ProjectPageAction {
    OPEN_DESCRIPTION;

    /**
     * Does what the action asks, from the screen that shows the page: OPEN_DESCRIPTION shows the
     * page's full description in a sheet.
     */
    public void perform(BaseFragment fragment, ProjectPage page, List<Pair<View, String>> sharedElements) {
        if (this == OPEN_DESCRIPTION) {
            // The sheet is tagged with the dialog's class name; no other action exists.
            fragment.showDialog(DescriptionDialogFragment.newInstance(page), DescriptionDialogFragment.class.getName());
        }
    }
}
