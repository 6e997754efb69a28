package com.zendelix.showcase.content.verbose.views;

/**
 * A detail page part that renders the object itself (description, website, primary image ...).
 */
public interface OoiDetailedRenderer extends OoiDetailedView {
}
