/*
 * Stores a tour snippet, a location, a bounding box, a category list and a null location in one
 * Bundle via BundleUtils. It then reads each one back from that Bundle and from a copy sent
 * through a Parcel. Missing keys, stored nulls and a null bundle all read as null. A second test
 * sends the Parcelable wrappers for a bounding box and a knowledge page snippet through a Parcel,
 * each with a value and with null.
 */
package com.zendelix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.sdk.utils.parcelable.ooi.KnowledgePageSnippetWrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SDK objects put into a Bundle come back with their values, also after the bundle went through a
 * Parcel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleUtilsTest {

    /**
     * Registered before each test because json() and BundleUtils read OoiSnippet through this
     * shared mapper, and the snippet checks expect it as a TourSnippet.
     */
    @Before
    public void setUp() {
        // as OAApplication does when it is loaded
        ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
    }

    /**
     * Writes the bundle into a Parcel and reads a new Bundle from it, so values must survive
     * marshalling, not just be stored as references.
     */
    private static Bundle parcelled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            // Reading starts at the current position, which is the end after writing, so it must
            // be rewound first.
            parcel.setDataPosition(0);
            Bundle copy = parcel.readBundle(BundleUtilsTest.class.getClassLoader());
            // The test class loader lets the copy unmarshal the SDK's Parcelable classes when a
            // value is first read.
            copy.setClassLoader(BundleUtilsTest.class.getClassLoader());
            return copy;
        } finally {
            // Recycled in finally so the parcel goes back to the pool even when reading fails.
            parcel.recycle();
        }
    }

    /**
     * Lets JSON literals use single quotes; every apostrophe becomes a double quote, so values
     * here cannot contain one.
     */
    private static <T> T json(String json, Class<T> type) throws Exception {
        return ObjectMappers.getSharedMapper().readValue(json.replace('\'', '"'), type);
    }

    @Test
    public void valuesSurviveABundleAndAParcel() throws Exception {
        OoiSnippet tour = json("{'id':'t1','type':'tour','title':'Summit','point':{'latitude':47.1,'longitude':11.2}}", OoiSnippet.class);
        BoundingBox box = BoundingBox.builder()
                .southWest(new ApiLocation(46, 10)).northEast(new ApiLocation(48, 12)).build();
        List<Category> categories = Arrays.asList(
                json("{'id':'8','title':'Hiking','icon':{'id':'i8','color':'#00FF00'}}", Category.class),
                json("{'id':'5','title':'Cycling'}", Category.class));

        Bundle bundle = new Bundle();
        // put returns the bundle it was given, which allows chaining.
        assertSame(bundle, BundleUtils.put(bundle, "snippet", tour));
        assertSame(bundle, BundleUtils.put(bundle, "location", new ApiLocation(47.5, 11.5)));
        BundleUtils.put(bundle, "box", box);
        BundleUtils.putCategories(bundle, "categories", categories);
        // A stored null must read back as null, just like a key that was never put.
        BundleUtils.put(bundle, "nothing", (ApiLocation) null);

        // The same checks run on the original bundle and on its parcelled copy.
        for (Bundle read : Arrays.asList(bundle, parcelled(bundle))) {
            OoiSnippet snippet = BundleUtils.getOoiSnippet(read, "snippet");
            assertTrue(snippet instanceof TourSnippet);
            assertEquals("t1", snippet.getId());
            assertEquals(OoiType.TOUR, snippet.getType());
            assertEquals("Summit", snippet.getTitle());
            assertEquals(47.1, snippet.getPoint().getLatitude(), 0);

            ApiLocation location = BundleUtils.getApiLocation(read, "location");
            assertEquals(47.5, location.getLatitude(), 0);
            assertEquals(11.5, location.getLongitude(), 0);
            // The two-argument location has no altitude, and that must survive storage.
            assertFalse(location.hasAltitude());

            assertArrayEquals(box.asFlatArray(), BundleUtils.getBoundingBox(read, "box").asFlatArray(), 0);
            // Category equality covers the first entry's icon, so it must survive too.
            assertEquals(categories, BundleUtils.getCategories(read, "categories"));

            assertNull(BundleUtils.getApiLocation(read, "nothing"));
            assertNull(BundleUtils.getBoundingBox(read, "missing"));
            assertNull(BundleUtils.getOoiSnippet(read, "missing"));
        }

        // A null bundle gives null rather than throwing.
        assertNull(BundleUtils.getApiLocation(null, "location"));
        assertNull(BundleUtils.getOoiSnippet(null, "snippet"));
        assertNull(BundleUtils.getCategories(null, "categories"));
    }

    @Test
    public void wrappersCarryTheirValueOrNull() throws Exception {
        BoundingBox box = BoundingBox.builder()
                .southWest(new ApiLocation(46, 10)).northEast(new ApiLocation(48, 12)).build();
        KnowledgePageSnippet page = json("{'id':'k1','type':'knowledge_page','teaserTitle':'Read on',"
                + "'teaserImage':{'id':'img'},'providesPageLink':true}", KnowledgePageSnippet.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("box", new BoundingBoxWrapper(box));
        bundle.putParcelable("noBox", new BoundingBoxWrapper(null));
        bundle.putParcelable("page", new KnowledgePageSnippetWrapper(page));
        bundle.putParcelable("noPage", new KnowledgePageSnippetWrapper(null));

        // Only the parcelled copy is checked, since the original bundle would hand back the same
        // wrapper objects.
        Bundle read = parcelled(bundle);
        assertArrayEquals(box.asFlatArray(), ((BoundingBoxWrapper) read.getParcelable("box")).value().asFlatArray(), 0);
        // A wrapper built around null still parcels and gives null back from value().
        assertNull(((BoundingBoxWrapper) read.getParcelable("noBox")).value());

        KnowledgePageSnippet readPage = ((KnowledgePageSnippetWrapper) read.getParcelable("page")).value();
        assertEquals("k1", readPage.getId());
        assertEquals("Read on", readPage.getTeaserTitle());
        assertEquals("img", readPage.getTeaserImage().getId());
        assertTrue(readPage.providesPageLink());
        assertNull(((KnowledgePageSnippetWrapper) read.getParcelable("noPage")).value());
    }
}
