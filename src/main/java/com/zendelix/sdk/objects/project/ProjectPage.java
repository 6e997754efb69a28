package com.zendelix.sdk.objects.project;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A page of the project, such as the discover page or the challenges page (JSON via ObjectMappers):
 * header content (featured objects, images, logo, texts) and sections of widgets. Two pages with the
 * same content are equal and share a hash code, so a screen can tell a changed page from a reloaded
 * one.
 */
public class ProjectPage {

    /** The kinds of project pages. */
    public enum Type {
        CHALLENGES_PAGE,
        DISCOVER_PAGE
    }

    /** A section of the page: its widgets in order. */
    public static class PageContent {

        /**
         * Starts empty, so a section whose JSON has no items yields an empty list rather than
         * null.
         */
        private List<PageWidgetItem> items = new ArrayList<>();

        private PageContent() {
        }

        public List<PageWidgetItem> getItems() {
            return items;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Widgets compare in order, so the same widgets reordered make a different section.
            return Objects.equals(items, ((PageContent) o).items);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(items);
        }
    }

    private Type type;
    private String title;
    private Texts texts;
    private Image logo;
    private Image primaryImage;
    /**
     * These lists start empty, so absent JSON keys give empty lists. The getters hand out the live
     * lists, and changing one changes equals and hashCode.
     */
    private List<Image> images = new ArrayList<>();
    private List<IdObject> featured = new ArrayList<>();
    private List<PageContent> basic = new ArrayList<>();

    private ProjectPage() {
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** May be null. */
    public Texts getTexts() {
        return texts;
    }

    /** May be null. */
    public Image getLogo() {
        return logo;
    }

    /** May be null. */
    public Image getPrimaryImage() {
        return primaryImage;
    }

    public List<Image> getImages() {
        return images;
    }

    /** The objects featured at the top of the page. */
    public List<IdObject> getFeatured() {
        return featured;
    }

    /** The sections of widgets below the header. */
    public List<PageContent> getBasic() {
        return basic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProjectPage that = (ProjectPage) o;
        // Every field takes part, so any change in the header or in a section makes the page
        // unequal to its earlier copy.
        return type == that.type && Objects.equals(title, that.title) && Objects.equals(texts, that.texts)
                && Objects.equals(logo, that.logo) && Objects.equals(primaryImage, that.primaryImage)
                && Objects.equals(images, that.images) && Objects.equals(featured, that.featured)
                && Objects.equals(basic, that.basic);
    }

    @Override
    public int hashCode() {
        // Lists exactly the fields equals compares; a page used as a hash key must not be changed
        // through its getters.
        return Objects.hash(type, title, texts, logo, primaryImage, images, featured, basic);
    }
}
