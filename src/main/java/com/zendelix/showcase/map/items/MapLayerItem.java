package com.zendelix.showcase.map.items;

import androidx.annotation.StringRes;

import com.zendelix.sdk.objects.project.map.PayFeature;

/**
 * A row of the map layer list, with its id and title; its item type chooses the row's view.
 */
abstract class MapLayerItem {

    enum ItemType {
        HEADER,
        BASE_MAP,
        STYLE,
        ADDITIONAL_LAYER,
        ACTIVITY_LAYER;

        /**
         * The view type is the ordinal, so reordering the constants changes the numbers; the
         * adapter stays consistent because both of its sides use getViewType.
         */
        int getViewType() {
            return ordinal();
        }
    }

    private final String id;
    @StringRes
    private int title;

    MapLayerItem(String id) {
        this.id = id;
    }

    void setTitle(@StringRes int title) {
        this.title = title;
    }

    /** A title that is text rather than a resource: the primary title. */
    void setTitle(String title) {
        setPrimaryTitle(title);
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public abstract ItemType getItemType();

    private String primaryTitle;
    private String subtitle;
    private String helpKey;
    private String iconUrl;
    /** 0, 1 or 2 for the level a user needs (LayerItemViewHolder marks each); -1 when the item needs none. */
    private int proFeature = -1;
    private PayFeature payFeature;
    /**
     * Items start enabled and unlocked; the adapter locks rows through setUnlocked.
     */
    private boolean enabled = true;
    private boolean unlocked = true;
    private String assetPath;
    private String previewImageId;
    private int index;

    public String getId() {
        return id;
    }

    boolean hasTitle() {
        return title != 0;
    }

    void setPrimaryTitle(String primaryTitle) {
        this.primaryTitle = primaryTitle;
    }

    String getPrimaryTitle() {
        return primaryTitle;
    }

    boolean hasPrimaryTitle() {
        // Null and "" both count as no primary title.
        return primaryTitle != null && !primaryTitle.isEmpty();
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    String getSubtitle() {
        return subtitle;
    }

    /** The knowledge page that explains the item; null when it has none. */
    void setHelpKey(String helpKey) {
        this.helpKey = helpKey;
    }

    /**
     * Returns the help key set by setHelpKey, not a text of its own.
     */
    String getInfoText() {
        return helpKey;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    String getIconUrl() {
        return iconUrl;
    }

    void setProFeature(int proFeature) {
        this.proFeature = proFeature;
    }

    int getProType() {
        return proFeature;
    }

    void setPayFeature(PayFeature payFeature) {
        this.payFeature = payFeature;
    }

    PayFeature getPayFeature() {
        return payFeature;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    boolean isUnlocked() {
        return unlocked;
    }

    /** The style file of the map the item belongs to. */
    void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    void setPreviewImageId(String previewImageId) {
        this.previewImageId = previewImageId;
    }

    String getPreviewImageId() {
        return previewImageId;
    }

    /** The item's place among the items of its kind. */
    void setIndex(int index) {
        this.index = index;
    }
}
