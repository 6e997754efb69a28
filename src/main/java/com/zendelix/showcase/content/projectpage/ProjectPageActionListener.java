/*
 * Receives the actions that a part of a project page asks for.
 */
package com.zendelix.showcase.content.projectpage;

public interface ProjectPageActionListener {

    void onProjectPageAction(ProjectPageAction action);
}
