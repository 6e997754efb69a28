package com.zendelix.showcase.content.projectpage;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.project.ProjectPage;

/**
 * A part of a project page, bound to the loaded page.
 */
public interface ProjectPageContentView {

    /**
     * Fills the part from the loaded page.
     */
    void bind(OAX oa, OoiFormatter formatter, ProjectPage projectPage);

    /**
     * Where the part sends its actions.
     */
    void setListener(ProjectPageActionListener listener);
}
