package com.zendelix.framework.views.rangebar;

/**
 * Told when a {@link RangeBar}'s thumbs stand at other ticks.
 */
public interface OnRangeBarChangeListener {

    /**
     * Tick indices from 0, left never above right; setThumbIndices sends them even when unchanged.
     */
    void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
}
