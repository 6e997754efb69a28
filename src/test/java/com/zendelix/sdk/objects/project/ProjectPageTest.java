/*
 * Reads a project page whose single basic section holds one widget of each of eight types. Each
 * widget's apply() must call the one Recorder.handle overload for its class, in list order. The
 * equality test reads the same JSON twice and compares the two pages by equals and hashCode,
 * checks that one changed field breaks both, and writes a page out and reads it back.
 */
package com.zendelix.sdk.objects.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets of a project page: the class follows the type, apply() reaches the handler for the class,
 * and pages compare by content.
 */
public class ProjectPageTest {

    /**
     * Eight items, one per widget type, in the order the expected call list follows; each carries
     * the field its handler records.
     */
    private static final String PAGE = "{\"type\":\"DISCOVER_PAGE\",\"title\":\"Discover\",\"basic\":[{\"items\":["
            + "{\"type\":\"TEXT\",\"title\":\"Intro\",\"htmlText\":\"<p>Hi</p>\",\"collapsible\":true},"
            + "{\"type\":\"IMAGE\",\"title\":\"Pic\",\"image\":{\"id\":\"img1\"}},"
            + "{\"type\":\"DATALIST\",\"title\":\"Tours\",\"appearance\":\"TILE_SLIDER\"},"
            + "{\"type\":\"TEASER\",\"title\":\"Teaser\",\"buttonUrl\":\"https://example.invalid/t\",\"textColorLight\":true,\"appearance\":\"RIGHT\"},"
            + "{\"type\":\"MAP\",\"id\":\"map1\",\"title\":\"Map\"},"
            + "{\"type\":\"DIVIDER\",\"title\":\"More\",\"icon\":{\"name\":\"hiking\"}},"
            + "{\"type\":\"BUTTON\",\"title\":\"Go\",\"buttonText\":\"Open\"},"
            + "{\"type\":\"GALLERY\",\"title\":\"Gallery\",\"appearance\":\"GALLERY_SQUARE_GRID\"}"
            + "]}]}";

    /**
     * The validating mapper is used for both reading and writing.
     */
    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void widgetsReadAsTheirClassesAndDispatchToTheirHandlers() throws Exception {
        ProjectPage page = mapper.readValue(PAGE, ProjectPage.class);
        // Only the first basic section exists here; its items keep their JSON order.
        List<PageWidgetItem> items = page.getBasic().get(0).getItems();

        Recorder recorder = new Recorder();
        for (PageWidgetItem item : items) {
            // Each item picks the handle overload for its own class, so a widget read as the wrong
            // class records the wrong entry or none.
            item.apply(recorder);
        }

        assertEquals(ProjectPage.Type.DISCOVER_PAGE, page.getType());
        assertEquals(8, items.size());
        assertEquals(PageWidgetItem.Type.TEXT, items.get(0).getType());
        // The recorded string shows both the dispatch order and that type-specific fields, such as
        // the teaser's appearance and light text flag, were read.
        assertEquals("[text Intro, image img1, datalist TILE_SLIDER, teaser RIGHT true, map map1, "
                + "divider hiking, button Open, gallery GALLERY_SQUARE_GRID]", recorder.calls.toString());
    }

    @Test
    public void pagesWithTheSameContentAreEqualAndSurviveWriteAndRead() throws Exception {
        // Removes the IMAGE entry together with its trailing comma, so the array stays valid JSON
        // with seven items.
        String withoutImage = PAGE.replace("{\"type\":\"IMAGE\",\"title\":\"Pic\",\"image\":{\"id\":\"img1\"}},", "");
        ProjectPage first = mapper.readValue(withoutImage, ProjectPage.class);
        ProjectPage second = mapper.readValue(withoutImage, ProjectPage.class);
        // Changes only the button's title, so the two pages differ in exactly one widget field.
        ProjectPage changed = mapper.readValue(withoutImage.replace("\"Go\"", "\"Stop\""), ProjectPage.class);
        // A write followed by a read must give a page equal to the one written.
        ProjectPage reread = mapper.readValue(mapper.writeValueAsString(first), ProjectPage.class);

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, changed);
        // Asserts that this one-field change also changes the hash, not just equals.
        assertNotEquals(first.hashCode(), changed.hashCode());
        assertEquals(first, reread);
    }

    /**
     * Turns each handle call into one string naming the widget kind and the field that tells it
     * apart.
     */
    private static class Recorder implements PageWidgetItemAction {

        final List<String> calls = new ArrayList<>();

        @Override
        public void handle(PageWidgetImageItem imageItem) {
            calls.add("image " + imageItem.getImage().getId());
        }

        @Override
        public void handle(PageWidgetTextItem textItem) {
            calls.add("text " + textItem.getTitle());
        }

        @Override
        public void handle(PageWidgetDatalistItem datalistItem) {
            calls.add("datalist " + datalistItem.getAppearance());
        }

        @Override
        public void handle(PageWidgetTeaserItem teaserItem) {
            calls.add("teaser " + teaserItem.getAppearance() + " " + teaserItem.isTextColorLight());
        }

        @Override
        public void handle(PageWidgetMapItem mapItem) {
            calls.add("map " + mapItem.getId());
        }

        @Override
        public void handle(PageWidgetDividerItem dividerItem) {
            calls.add("divider " + dividerItem.getIcon().getName());
        }

        @Override
        public void handle(PageWidgetButtonItem buttonItem) {
            calls.add("button " + buttonItem.getButtonText());
        }

        @Override
        public void handle(PageWidgetGalleryItem galleryItem) {
            calls.add("gallery " + galleryItem.getAppearance());
        }
    }
}
