/*
 * Tests how OoiSnippet JSON is read with OoiSnippetMixin added to a copy of the shared mapper. The
 * "type" member picks the subclass, and an unknown type falls back to plain OoiSnippet with a null
 * type. apply calls one OoiSnippetAction method per type. Labels and relations are looked up on
 * the snippets read. OtherSnippet data picks its class from its own "type", and writing then
 * reading reproduces the JSON tree.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.Label;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Snippets as the SDK reads them: the class from the type, the labels and relations they carry, the
 * handler they reach, and an unchanged JSON when written back.
 */
public class OoiSnippetTest {

    /** The shared mapper as the app sets it up (OAApplication adds the mix-in). */
    private final ObjectMapper mapper = ObjectMappers.getSharedMapper().copy()
            .addMixIn(OoiSnippet.class, OoiSnippetMixin.class);

    /**
     * Single quotes in the test JSON are turned into double quotes, so values here can't contain
     * an apostrophe.
     */
    private OoiSnippet read(String json) throws Exception {
        return mapper.readValue(json.replace('\'', '"'), OoiSnippet.class);
    }

    /** JSON of a list of labels, in whatever form Label takes in JSON. */
    private String labels(Label... labels) {
        // Labels are written by the mapper itself, so the tests don't depend on Label's JSON form.
        return mapper.valueToTree(labels).toString();
    }

    @Test
    public void labelsOnASnippet() throws Exception {
        // The labels JSON already uses double quotes, which the replace in read leaves as they
        // are.
        OoiSnippet tour = read("{'id':'1','type':'tour','labels':" + labels(Label.PREMIUM, Label.TOP) + "}");

        assertTrue(tour.hasLabel(Label.PREMIUM));
        assertTrue(tour.hasLabel(Label.TOP));
        assertFalse(tour.hasLabel(Label.PLAN));
        // A snippet without labels reports none.
        assertFalse(read("{'id':'2','type':'poi'}").hasLabel(Label.CLASSIFIED_POI));

        // An "image" snippet reads as ImageSnippet and keeps its relations.
        ImageSnippet image = (ImageSnippet) read("{'id':'3','type':'image','relations':['IS_PRIMARY']}");
        assertTrue(image.hasRelation(ImageSnippet.Relation.IS_PRIMARY));
        assertFalse(image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND));
    }

    @Test
    public void typeChoosesTheClassAndTheHandler() throws Exception {
        // A dynamic proxy stands in for OoiSnippetAction. Each call records the type of its first
        // parameter, which shows which overload apply reached.
        List<Class<?>> handled = new ArrayList<>();
        OoiSnippetAction action = (OoiSnippetAction) Proxy.newProxyInstance(
                OoiSnippetAction.class.getClassLoader(), new Class<?>[]{OoiSnippetAction.class},
                (proxy, method, args) -> {
                    handled.add(method.getParameterTypes()[0]);
                    return null;
                });

        // One snippet per OoiType, in declaration order, so each entry in `handled` sits at its
        // type's ordinal.
        for (OoiType type : OoiType.values()) {
            // The raw value is the lower-case text that appears in JSON.
            OoiSnippet snippet = read("{'id':'x','type':'" + type.mRawValue + "'}");
            assertEquals(type, snippet.getType());
            snippet.apply(action);
        }

        assertTrue(read("{'id':'x','type':'tour'}") instanceof TourSnippet);
        assertTrue(read("{'id':'x','type':'skiresort'}") instanceof SkiResortSnippet);
        // one call per snippet: OTHER reaches the plain handler, every other type one of its own
        assertEquals(OoiType.values().length, handled.size());
        // OTHER reaches the method taking plain OoiSnippet, and TOUR the one taking TourSnippet.
        assertSame(OoiSnippet.class, handled.get(OoiType.OTHER.ordinal()));
        assertSame(TourSnippet.class, handled.get(OoiType.TOUR.ordinal()));
        // Every recorded parameter type is different, so no two types share a handler method.
        assertEquals(OoiType.values().length, handled.stream().distinct().count());

        // An unknown type still reads the other members, but gives the base class and a null type.
        OoiSnippet unknown = read("{'id':'x','type':'something_new','title':'T'}");
        assertSame(OoiSnippet.class, unknown.getClass());
        assertNull(unknown.getType());
        assertEquals("T", unknown.getTitle());
    }

    @Test
    public void otherSnippetDataFollowsItsTypeAndSurvivesABuilder() throws Exception {
        // The "type" inside "data" picks the data class independently of the snippet's own type.
        OtherSnippet snippet = (OtherSnippet) read("{'id':'m1','type':'other','title':'Map',"
                + "'bbox':{'southWest':{'latitude':47.0,'longitude':11.0},'northEast':{'latitude':48.0,'longitude':12.0}},"
                + "'data':{'type':'OFFLINE_MAP','localOfflineMapId':'local-7','offlineMap':{'relatedObject':{'id':'t9'}}}}");

        OfflineMapSnippetData data = (OfflineMapSnippetData) snippet.getData();
        assertEquals(OtherSnippetData.Type.OFFLINE_MAP, data.getType());
        assertEquals("local-7", data.getLocalOfflineMapId());
        // belongsToOoi is true when the offline map names a related object; with an empty
        // "offlineMap" it is false.
        assertTrue(data.belongsToOoi());
        assertFalse(((OfflineMapSnippetData) ((OtherSnippet) read("{'id':'m2','type':'other',"
                + "'data':{'type':'OFFLINE_MAP','offlineMap':{}}}")).getData()).belongsToOoi());
        // A "WAYPOINT" data type reads as WaypointSnippetData.
        assertTrue(((OtherSnippet) read("{'id':'w','type':'other','data':{'type':'WAYPOINT'}}")).getData() instanceof WaypointSnippetData);

        // The copy changes only the data. Id, title, type and the same bbox instance are carried
        // over.
        OtherSnippet cleared = snippet.newBuilder().data(data.newBuilder().localOfflineMapId(null).build()).build();
        assertEquals("m1", cleared.getId());
        assertEquals("Map", cleared.getTitle());
        assertEquals(OoiType.OTHER, cleared.getType());
        assertSame(snippet.getBbox(), cleared.getBbox());
        assertNull(((OfflineMapSnippetData) cleared.getData()).getLocalOfflineMapId());
        // Clearing the local id doesn't affect whether the data belongs to an OOI.
        assertTrue(((OfflineMapSnippetData) cleared.getData()).belongsToOoi());
    }

    @Test
    public void writingAndReadingKeepsTheJson() throws Exception {
        // A fixture with nested category, altitude, labels, community info and stage info. The
        // labels' quotes are turned into single quotes so that the final replace turns every quote
        // back into a double quote.
        String json = ("{'id':'42','title':'Summit','type':'tour',"
                + "'category':{'id':'8','title':'Hiking','icon':{'id':'i8','color':'#00FF00'}},"
                + "'point':{'latitude':47.5,'longitude':11.25,'altitude':1200.0},"
                + "'teaserText':'Up and down','labels':" + labels(Label.TOP).replace('"', '\'') + ","
                + "'communityInfo':{'rating':4.5,'ratingCount':3,'conditionCount':1,'starredCount':9},"
                + "'stagesTour':false,'stageTourInfo':[{'stage':2}]}").replace('\'', '"');

        OoiSnippet snippet = mapper.readValue(json, OoiSnippet.class);
        String written = mapper.writeValueAsString(snippet);

        // The trees are compared, so member order doesn't matter, but any member dropped or added
        // on the way fails the check.
        ObjectNode expected = (ObjectNode) mapper.readTree(json);
        assertEquals(expected, mapper.readTree(written));
        // Reading the written JSON again gives the same snippet class.
        assertEquals(snippet.getClass(), mapper.readValue(written, OoiSnippet.class).getClass());
    }
}
