package com.zendelix.sdk.api.sync.legacy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.ImagesRepository;
import com.zendelix.sdk.api.sync.ToursRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the user's content that an earlier version of the SDK kept in its cache (directory
 * {@code oasdk-legacy} of the app's files: {@code baskets.json} and {@code routing_tours.json},
 * JSON arrays of baskets and of planned tours with their images) into the repositories, which
 * send it with the next sync.
 */
public class LegacyImporter {

    private static final String DIRECTORY = "oasdk-legacy";
    private static final String BASKETS = "baskets.json";
    private static final String ROUTING_TOURS = "routing_tours.json";

    private final File directory;

    public LegacyImporter(OAX oax) {
        // Resolved once, under the app's internal files directory.
        this.directory = new File(oax.getContext().getFilesDir(), DIRECTORY);
    }

    public void importBaskets(BasketsRepository baskets) {
        baskets.importItems(read(BASKETS));
    }

    /** Imports the tours and, before them, the images they show. */
    public void importRoutingTours(ToursRepository tours, ImagesRepository images) {
        final List<ObjectNode> routingTours = read(ROUTING_TOURS);
        final List<ObjectNode> tourImages = new ArrayList<>();

        for (ObjectNode tour : routingTours) {
            // path() gives a missing node for a tour without images, which iterates as empty;
            // entries that are not objects are skipped.
            for (JsonNode image : tour.path("images")) {
                if (image.isObject()) {
                    tourImages.add((ObjectNode) image);
                }
            }
        }

        // The image nodes are the same objects as inside the tours, not copies. The images go in
        // before the tours.
        images.importItems(tourImages);
        tours.importItems(routingTours);
    }

    /** Deletes the earlier version's cache. */
    public void deleteLegacyCache() {
        delete(directory);
    }

    private List<ObjectNode> read(String name) {
        final List<ObjectNode> objects = new ArrayList<>();
        final File file = new File(directory, name);

        // A missing file means nothing to import: an empty list.
        if (!file.isFile()) {
            return objects;
        }

        try {
            // An unreadable file logs its error and yields no objects; entries that are not JSON
            // objects are dropped.
            for (JsonNode object : ObjectMappers.getSharedMapper().readTree(file)) {
                if (object.isObject()) {
                    objects.add((ObjectNode) object);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return objects;
    }

    private static void delete(File file) {
        // Children go first because File.delete removes only empty directories; listFiles is null
        // for plain or missing files, which ends the recursion. A failed delete is ignored.
        final File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }

        file.delete();
    }
}
