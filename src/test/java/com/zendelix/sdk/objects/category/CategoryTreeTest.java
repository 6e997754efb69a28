/*
 * Builds a two-level CategoryTree, looks up ids with findCategory, checks value equality of
 * rebuilt and changed trees, and sends routing data through the shared mapper and back through the
 * validating one.
 */
package com.zendelix.sdk.objects.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Arrays;

import org.junit.Test;

/**
 * Finding a category in a tree, and trees compared and carried by their values.
 */
public class CategoryTreeTest {

    private static CategoryTree leaf(String id, String title) {
        return CategoryTree.builder().id(id).title(title).build();
    }

    @Test
    public void findCategorySearchesTheWholeTree() throws Exception {
        CategoryTree hiking = CategoryTree.builder().id("8").title("Hiking")
                .categories(Arrays.asList(leaf("81", "Hill walk"), leaf("82", "Via ferrata"))).build();
        CategoryTree root = CategoryTree.builder().id("0").title("All").ooiType(OoiType.TOUR)
                .categories(Arrays.asList(leaf("5", "Cycling"), hiking)).build();

        // findCategory checks the node itself first and returns the same instances it holds,
        // descending into nested children such as "82" under "8".
        assertSame(root, root.findCategory("0"));
        assertSame(hiking, root.findCategory("8"));
        assertEquals("Via ferrata", root.findCategory("82").getTitle());
        // Both an unknown id and a null id give null.
        assertNull(root.findCategory("99"));
        assertNull(root.findCategory(null));
        // A leaf built without children reports an empty list, not null.
        assertTrue(root.findCategory("81").getCategories().isEmpty());

        // equal by value: a rebuilt tree equals the original, a changed one does not
        assertEquals(root, root.newBuilder().build());
        assertNotEquals(root, root.newBuilder().title("Everything").build());
        // A tree whose children are set to null equals a leaf built without children.
        assertEquals(hiking.newBuilder().categories(null).build(), leaf("8", "Hiking"));

        CategoryTree routed = root.newBuilder()
                .routing(new CategoryTree.Routing("hike", "foot", new CategoryTree.Speed(4.5))).build();
        String json = ObjectMappers.getSharedMapper().writeValueAsString(routed);
        CategoryTree read = ObjectMappers.getSharedValidatingMapper().readValue(json, CategoryTree.class);
        assertEquals(routed, read);
        assertEquals(4.5, read.getRouting().getSpeed().getDefault(), 0);
        assertTrue(json.contains("\"default\":4.5"));
    }
}
