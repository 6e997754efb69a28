package com.zendelix.showcase.content.projectpage;

/**
 * What a part of a project page asks its page for.
 */
public enum ProjectPageAction {
    OPEN_DESCRIPTION
}
