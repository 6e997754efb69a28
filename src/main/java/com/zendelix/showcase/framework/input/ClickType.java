package com.zendelix.showcase.framework.input;

/**
 * How a control was tapped: once, or twice in quick succession.
 */
public enum ClickType {
    /**
     * ordinal() is 0 for SINGLE_CLICK and 1 for DOUBLE_CLICK, so reordering the values changes it.
     */
    SINGLE_CLICK,
    DOUBLE_CLICK
}
