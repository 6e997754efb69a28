package com.zendelix.sdk.objects.project;

/**
 * Visitor over the kinds of {@link PageWidgetItem}: {@link PageWidgetItem#apply} calls the handle
 * method for the item's own class.
 */
public interface PageWidgetItemAction {

    /**
     * A new widget class needs a handle method here and an entry in PageWidgetItem's subtypes.
     */
    void handle(PageWidgetImageItem imageItem);

    void handle(PageWidgetTextItem textItem);

    void handle(PageWidgetDatalistItem datalistItem);

    void handle(PageWidgetTeaserItem teaserItem);

    void handle(PageWidgetMapItem mapItem);

    void handle(PageWidgetDividerItem dividerItem);

    void handle(PageWidgetButtonItem buttonItem);

    void handle(PageWidgetGalleryItem galleryItem);
}
