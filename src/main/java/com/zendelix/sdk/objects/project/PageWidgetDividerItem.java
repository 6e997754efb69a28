/*
 * Describes a divider widget with an icon-font icon; equals and hashCode compare the icon by its
 * name only.
 */
package com.zendelix.sdk.objects.project;

import java.util.Objects;

/**
 * A divider widget with a title and an icon-font icon.
 */
public class PageWidgetDividerItem extends PageWidgetItem {

    private IconFontIcon icon;

    private PageWidgetDividerItem() {
    }

    public IconFontIcon getIcon() {
        return icon;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        PageWidgetDividerItem that = (PageWidgetDividerItem) o;
        // Icons count as equal when their names match, even as different objects; a missing icon
        // and an icon without a name both give null and so match.
        String name = icon != null ? icon.getName() : null;
        String thatName = that.icon != null ? that.icon.getName() : null;
        return Objects.equals(name, thatName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), icon != null ? icon.getName() : null);
    }
}
