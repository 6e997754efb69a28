// Stand-in for the content API server (the maker's server cannot be had): its in-memory store.
package com.zendelix.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.apiserver.Json.HttpError;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the server knows, seeded from data.json: accounts and sessions, content objects
 * (public ones from the seed, and the users' own ones stored through sync), category trees,
 * project data, weather and the users' sync repositories. Answers are built as JSON trees.
 */
final class Store {

    /** Types search leaves out unless asked for: community objects and the app's help pages, not content. */
    private static final Set<String> NOT_CONTENT = Set.of("user", "comment", "knowledge_page");
    /** Content types that have a suggestion type (Suggestion.Type). */
    private static final Set<String> SUGGESTED_TYPES = Set.of("region", "hut", "lodging", "poi", "skiresort", "tour");
    /** The Suggestion.Type names of suggestions that are no content; the stand-in has none of them. */
    private static final Set<String> OTHER_SUGGESTION_TYPES = Set.of("SEARCH", "COORDINATE", "LOCATION");
    /**
     * The kinds of related content (RelatedQuery.Type) among the objects related to an object (see
     * {@link #relates}): comments, reviews, questions, conditions, or all; tasks have no such link
     * and match nothing.
     */
    private static final Map<String, Predicate<JsonNode>> RELATIONS = Map.of(
            "conditions", object -> "condition".equals(Json.text(object, "type")),
            "comments", object -> "comment".equals(Json.text(object, "type")),
            "reviews", object -> "comment".equals(Json.text(object, "type")) && hasLabel(object, "REVIEW"),
            "questions", object -> "comment".equals(Json.text(object, "type")) && hasLabel(object, "QUESTION"),
            "all", object -> true);
    /** Newest first, by the creation time of the meta data (ISO 8601 texts sort as times). */
    private static final Comparator<JsonNode> NEWEST_FIRST =
            Comparator.comparing((JsonNode o) -> o.path("meta").path("timestamp").path("createdAt").asText()).reversed();
    /** The fields of a snippet (OoiSnippet) ... */
    private static final List<String> SNIPPET_FIELDS = List.of("id", "title", "type", "category", "point", "meta",
            "primaryImage", "primaryRegion", "teaserText", "labels", "communityInfo");
    /** ... and the fields a snippet subclass shares, with the same class, with its detailed class. */
    private static final Map<String, List<String>> SNIPPET_TYPE_FIELDS = Map.ofEntries(
            Map.entry("tour", List.of("metrics", "ratingInfo", "openState", "stagesTour", "stageTourInfo")),
            Map.entry("avalanche_report", List.of("report")),
            Map.entry("comment", List.of("assessment", "for")),
            Map.entry("image", List.of("videoInfo")),
            Map.entry("skiresort", List.of("liftsInfo", "snowInfo")),
            Map.entry("social_group", List.of("groupState")),
            Map.entry("literature", List.of("isbn", "priceInfo")),
            Map.entry("challenge", List.of("challengeParticipant", "sponsoredBy")),
            Map.entry("task", List.of("dateOfInspection")),
            Map.entry("knowledge_page", List.of("teaserTitle", "teaserImage", "providesPageLink")));

    private record Account(String password, ObjectNode user) {
    }

    /** A content object; owner is the username of the user who synced it, null for public content. */
    private record Stored(ObjectNode json, String owner) {
    }

    /** An object of a sync repository, or (deleted) the mark that it was deleted at that time. */
    private record SyncItem(ObjectNode item, long time, boolean deleted) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** By username: the ids of the users who follow the account's buddy beacon, and whether it has a follow link. */
    private final Map<String, Set<String>> followers = new HashMap<>();
    private final Set<String> followLinks = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, ObjectNode> connectableAccounts = new LinkedHashMap<>();
    private final Set<String> connections = new HashSet<>();
    private final Map<String, Stored> objects = new LinkedHashMap<>();
    private final Map<String, ObjectNode> categoryTrees = new LinkedHashMap<>();
    private final Map<String, String> portalPages = new HashMap<>();
    private final Map<String, JsonNode> projectPages = new HashMap<>();
    /** The flight video music: name and title of each track. */
    private final ArrayNode music;
    private final Map<String, ArrayNode> platformData = new HashMap<>();
    /** Platform data that depends on the category: name, then category id, then the list. */
    private final Map<String, JsonNode> categoryPlatformData = new HashMap<>();
    private final Map<String, ObjectNode> weather = new HashMap<>();
    private final Map<String, Map<String, SyncItem>> repositories = new HashMap<>();
    private final ArrayNode contentTypes;
    /** Filter settings by filter type, or by "<type>/<category id>" for a category's own ones; "all" for searches over all types. */
    private final Map<String, ArrayNode> filterSettings = new HashMap<>();
    private long clock;

    Store(ObjectNode data) {
        for (JsonNode account : Json.array(data.get("users"))) {
            ObjectNode user = (ObjectNode) account.get("user");
            accounts.put(Json.text(account, "username"), new Account(Json.text(account, "password"), user));
            for (JsonNode id : Json.array(account.get("followers"))) {
                followers.computeIfAbsent(Json.text(account, "username"), k -> new LinkedHashSet<>()).add(id.asText());
            }
            objects.put(Json.text(user, "id"), new Stored(user, null));
        }
        for (JsonNode account : Json.array(data.get("connectableAccounts"))) {
            connectableAccounts.put(Json.text(account, "id"), (ObjectNode) account);
        }
        for (JsonNode content : Json.array(data.get("contents"))) {
            objects.put(Json.text(content, "id"), new Stored((ObjectNode) content, null));
        }
        data.path("categoryTrees").fields().forEachRemaining(e -> categoryTrees.put(e.getKey(), (ObjectNode) e.getValue()));
        data.path("portalPages").fields().forEachRemaining(e -> portalPages.put(e.getKey(), e.getValue().asText()));
        data.path("projectPages").fields().forEachRemaining(e -> projectPages.put(e.getKey(), e.getValue()));
        music = Json.array(data.get("music"));
        data.path("platformData").fields().forEachRemaining(e -> platformData.put(e.getKey(), (ArrayNode) e.getValue()));
        data.path("categoryPlatformData").fields().forEachRemaining(e -> categoryPlatformData.put(e.getKey(), e.getValue()));
        data.path("weather").fields().forEachRemaining(e -> weather.put(e.getKey(), (ObjectNode) e.getValue()));
        // an object with a forecast says so, as its page offers the weather only then
        weather.keySet().stream().filter(objects::containsKey).forEach(id -> objects.get(id).json().put("forecastAvailable", true));
        contentTypes = Json.array(data.get("contentTypes"));
        data.path("filterSettings").fields().forEachRemaining(e -> filterSettings.put(e.getKey(), (ArrayNode) e.getValue()));
        data.path("userContent").fields().forEachRemaining(user -> user.getValue().fields().forEachRemaining(
                repository -> store(user.getKey(), repository.getKey(), Json.array(repository.getValue()), tick())));
    }

    /** A time for a change or an answer: the clock in ms, each value given out once, so "changed after" is exact. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    // --- accounts ---

    synchronized ObjectNode login(ObjectNode credentials) {
        String username = Json.text(credentials, "username");
        String password = Json.text(credentials, "password");
        if (username == null || password == null) {
            throw Json.badRequest("missing_credentials");
        }
        Account account = accounts.get(username);
        if (account == null || !account.password().equals(password)) {
            throw new HttpError(401, "wrong_credentials");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, username);
        ObjectNode session = Json.object().put("token", token);
        session.set("user", account.user().deepCopy());
        return Json.results(List.of(session));
    }

    /**
     * The activation mail of an account asked for again: the accounts here are all activated, so
     * the answer says so; an unknown user name is refused.
     */
    synchronized ObjectNode resendActivation(ObjectNode body) {
        String username = Json.text(body, "username");
        if (username == null) {
            throw Json.badRequest("missing_username");
        }
        if (!accounts.containsKey(username)) {
            throw new HttpError(404, "unknown_user");
        }
        return Json.results(List.of(Json.object().put("success", false).put("message", "The account " + username + " is already activated.")));
    }

    /** The username the token was given to, or null (no token, unknown or logged-out token). */
    synchronized String username(String token) {
        return token == null ? null : sessions.get(token);
    }

    synchronized ObjectNode user(String username) {
        return Json.results(List.of(accounts.get(username).user().deepCopy()));
    }

    /**
     * Takes the values of the user's consent settings from the sent profile, by key, and the sent
     * account settings (private zones) and edited properties (names, contact, texts, regions,
     * sports, qualifications, images) whole; every other property of the user (id, membership,
     * stats ...) stays the server's.
     */
    synchronized ObjectNode updateConsents(String username, ObjectNode profile) {
        if (profile.path("accountSettings").isObject()) {
            accounts.get(username).user().set("accountSettings", profile.get("accountSettings"));
        }
        for (String field : List.of("firstName", "lastName", "gender", "birthday", "contact", "texts",
                "primaryRegion", "regions", "favoredSports", "outdoorQualifications", "images")) {
            if (profile.has(field)) {
                accounts.get(username).user().set(field, profile.get(field));
            }
        }
        Map<String, JsonNode> values = new HashMap<>();
        for (JsonNode setting : profile.findValues("settings")) {
            for (JsonNode each : Json.array(setting)) {
                if (each.path("value").isBoolean() && Json.text(each, "key") != null) {
                    values.put(Json.text(each, "key"), each.get("value"));
                }
            }
        }
        for (JsonNode setting : accounts.get(username).user().findValues("settings")) {
            for (JsonNode each : Json.array(setting)) {
                JsonNode value = values.get(Json.text(each, "key"));
                if (value != null) {
                    ((ObjectNode) each).set("value", value);
                }
            }
        }
        return user(username);
    }

    /** The outside accounts a user can connect, each with its state and the page that changes it. */
    synchronized ObjectNode connectedAccounts(String username, String webUrl) {
        List<JsonNode> results = new ArrayList<>();
        for (ObjectNode account : connectableAccounts.values()) {
            boolean connected = connections.contains(username + "/" + Json.text(account, "id"));
            results.add(account.deepCopy().put("connected", connected)
                    .put("buttonUrl", webUrl + (connected ? "disconnect/" : "connect/") + Json.text(account, "id")));
        }
        return Json.results(results);
    }

    /** Connects (or disconnects) the user's outside account; @return the account's title */
    synchronized String connect(String username, String accountId, boolean connect) {
        ObjectNode account = connectableAccounts.get(accountId);
        if (account == null) {
            throw new HttpError(404, "unknown_account");
        }
        if (connect) {
            connections.add(username + "/" + accountId);
        } else {
            connections.remove(username + "/" + accountId);
        }
        return Json.text(account, "title");
    }

    synchronized void logout(String token) {
        sessions.remove(token);
    }

    // --- content ---

    private boolean visible(Stored stored, String viewer) {
        return stored != null && (stored.owner() == null || stored.owner().equals(viewer));
    }

    synchronized boolean exists(String id, String viewer) {
        return visible(objects.get(id), viewer);
    }

    /** A copy of the object with the id; 404 when it is unknown or not the viewer's to see. */
    synchronized ObjectNode object(String id, String viewer) {
        Stored stored = objects.get(id);
        if (!visible(stored, viewer)) {
            throw new HttpError(404, "unknown_id");
        }
        return stored.json().deepCopy();
    }

    /** The title (else the id) of the document with the id among the viewer's objects' documents; 404 when none has it. */
    synchronized String documentTitle(String id, String viewer) {
        for (Stored stored : objects.values()) {
            for (JsonNode document : visible(stored, viewer) ? stored.json().path("documents") : Json.object()) {
                if (id.equals(Json.text(document, "id"))) {
                    return Json.text(document, "title") != null ? Json.text(document, "title") : id;
                }
            }
        }
        throw new HttpError(404, "unknown_document");
    }

    /** The objects (or their snippets) with the ids, in that order, unknown ids left out; an image is found in the content that holds it. */
    synchronized ObjectNode contents(List<String> ids, String viewer, boolean snippets) {
        List<ObjectNode> found = new ArrayList<>();
        for (String id : ids) {
            Stored stored = objects.containsKey(id) ? objects.get(id) : image(id, viewer);
            if (visible(stored, viewer)) {
                found.add(snippets ? snippet(stored.json()) : stored.json().deepCopy());
            }
        }
        return Json.results(found);
    }

    /** The snippet of a detailed object: its snippet fields, the first image as primary image, the short text as teaser. */
    static ObjectNode snippet(ObjectNode object) {
        ObjectNode snippet = Json.object();
        List<String> fields = new ArrayList<>(SNIPPET_FIELDS);
        fields.addAll(SNIPPET_TYPE_FIELDS.getOrDefault(Json.text(object, "type"), List.of()));
        for (String field : fields) {
            if (object.hasNonNull(field)) {
                snippet.set(field, object.get(field).deepCopy());
            }
        }
        String firstImage = Json.text(object.path("images").path(0), "id");
        if (!snippet.has("primaryImage") && firstImage != null) {
            snippet.putObject("primaryImage").put("id", firstImage);
        }
        String shortText = Json.text(object.get("texts"), "short");
        if (!snippet.has("teaserText") && shortText != null) {
            snippet.put("teaserText", shortText);
        }
        return snippet;
    }

    /**
     * Snippets of the objects matching every given filter: {@code type} (a list; without it all
     * content but users and comments), {@code category} (the category or one below it), {@code q}
     * (in the title or a text, any case), {@code bbox} (west,south,east,north around the point),
     * {@code user} (the author's id), a list's id as {@code q} (the list's entries), {@code related} (an object, see {@link #relates}; with it
     * comments count as content) with {@code relation} (kinds, see RELATIONS), {@code regions}
     * (primary region ids), {@code difficulty} (a list of difficulty labels, any case); {@code sortBy=createdAt} puts the newest first; other parameters
     * (organization, selection, fullyTranslatedLanguages ...) have nothing in the seed to filter
     * and are left alone. A page of them from {@code offset}, at most {@code count}, with the {@code total}.
     */
    synchronized ObjectNode search(Map<String, String> query, String viewer, String onlyType) {
        List<String> types = onlyType != null ? List.of(onlyType) : Json.list(query.get("type"));
        String category = query.get("category");
        Set<String> categories = category == null || category.isEmpty() ? null : categoryAndBelow(category);
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        Stored list = objects.get(query.getOrDefault("q", "").trim());
        Set<String> entries = visible(list, viewer) && "basket".equals(Json.text(list.json(), "type")) ? new HashSet<>() : null;
        if (entries != null) {
            list.json().path("items").forEach(item -> entries.add(Json.text(item, "id")));
            text = "";
        }
        double[] bbox = bbox(query.get("bbox"));
        String user = Json.parameter(query, "user");
        String related = Json.parameter(query, "related");
        List<String> relations = Json.list(query.get("relation"));
        List<String> regions = Json.list(query.get("regions"));
        List<String> difficulties = Json.list(query.get("difficulty"));
        int offset = Json.integer(query, "offset", 0);
        int count = Json.integer(query, "count", 20);
        if (offset < 0 || count < 0) {
            throw Json.badRequest("invalid_paging");
        }

        List<ObjectNode> matches = new ArrayList<>();
        for (Stored stored : objects.values()) {
            ObjectNode object = stored.json();
            String type = Json.text(object, "type");
            if (visible(stored, viewer)
                    && (types.isEmpty() ? related != null || !NOT_CONTENT.contains(type) : types.contains(type))
                    && (categories == null || categories.contains(Json.text(object.get("category"), "id")))
                    && (text.isEmpty() || containsText(object, text))
                    && (entries == null || entries.contains(Json.text(object, "id")))
                    && (bbox == null || inside(object.get("point"), bbox))
                    && (user == null || user.equals(Json.text(object.path("meta").get("author"), "id")))
                    && (related == null || relates(object, related) && (relations.isEmpty()
                            || relations.stream().anyMatch(r -> RELATIONS.getOrDefault(r, o -> false).test(object))))
                    && (regions.isEmpty() || regions.contains(Json.text(object.get("primaryRegion"), "id")))
                    && (difficulties.isEmpty() || difficulties.contains(String.valueOf(
                            Json.text(object.get("ratingInfo"), "difficultyLabel")).toLowerCase(Locale.ROOT)))) {
                matches.add(object);
            }
        }
        if ("createdAt".equals(query.get("sortBy"))) {
            matches.sort(NEWEST_FIRST);
        }

        List<ObjectNode> page = new ArrayList<>();
        for (int i = offset; i < matches.size() && i < (long) offset + count; i++) {
            page.add(snippet(matches.get(i)));
        }
        ObjectNode answer = Json.results(page);
        answer.put("total", matches.size());
        return answer;
    }

    /**
     * Whether the object relates to the one with the id: a comment for it, content that holds it as
     * an image, or a condition report whose point lies within its geometry's bounds.
     */
    private boolean relates(ObjectNode object, String id) {
        double[] area = objects.containsKey(id) ? Geo.bounds(objects.get(id).json().get("geoJson")) : null;
        return id.equals(Json.text(object.get("for"), "id"))
                || !id.equals(Json.text(object, "id")) && mentionsImage(object, id)
                || "condition".equals(Json.text(object, "type")) && area != null && inside(object.get("point"), area);
    }

    private static boolean hasLabel(JsonNode object, String label) {
        for (JsonNode value : object.path("labels")) {
            if (label.equals(value.asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The regions (GeoRegion: id, title, bbox as BoundingBox) whose title or texts hold {@code q}
     * and whose bounds (of their geometry, else their point) meet {@code bbox}.
     */
    synchronized ObjectNode regions(Map<String, String> query, String viewer) {
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        double[] box = bbox(query.get("bbox"));
        List<ObjectNode> regions = new ArrayList<>();
        for (Stored stored : objects.values()) {
            ObjectNode object = stored.json();
            if (!visible(stored, viewer) || !"region".equals(Json.text(object, "type"))) {
                continue;
            }
            double[] bounds = Geo.bounds(object.get("geoJson"));
            JsonNode point = object.get("point");
            if (bounds == null && point != null && point.path("latitude").isNumber() && point.path("longitude").isNumber()) {
                double latitude = point.get("latitude").asDouble();
                double longitude = point.get("longitude").asDouble();
                bounds = new double[]{longitude, latitude, longitude, latitude};
            }
            if ((text.isEmpty() || containsText(object, text)) && (box == null || bounds != null
                    && bounds[0] <= box[2] && bounds[2] >= box[0] && bounds[1] <= box[3] && bounds[3] >= box[1])) {
                ObjectNode region = Json.object().put("id", Json.text(object, "id")).put("title", Json.text(object, "title"));
                if (bounds != null) {
                    ObjectNode bbox = region.putObject("bbox");
                    bbox.putObject("southWest").put("latitude", bounds[1]).put("longitude", bounds[0]);
                    bbox.putObject("northEast").put("latitude", bounds[3]).put("longitude", bounds[2]);
                }
                regions.add(region);
            }
        }
        return Json.results(regions);
    }

    private static boolean containsText(ObjectNode object, String lowerText) {
        List<String> texts = new ArrayList<>();
        texts.add(Json.text(object, "title"));
        Json.texts(object.get("texts"), texts);
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(lowerText)) {
                return true;
            }
        }
        return false;
    }

    /** West, south, east, north; null without a box. */
    private static double[] bbox(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 4) {
            throw Json.badRequest("invalid_bbox");
        }
        double[] box = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw Json.badRequest("invalid_bbox");
        }
        return box;
    }

    private static boolean inside(JsonNode point, double[] box) {
        if (point == null || !point.path("latitude").isNumber() || !point.path("longitude").isNumber()) {
            return false;
        }
        double latitude = point.get("latitude").asDouble();
        double longitude = point.get("longitude").asDouble();
        boolean east = box[0] <= box[2]
                ? longitude >= box[0] && longitude <= box[2]
                : longitude >= box[0] || longitude <= box[2]; // a box across the antimeridian
        return east && latitude >= box[1] && latitude <= box[3];
    }

    /**
     * The users other than the viewer whose name contains the text (all of them without text), as
     * suggestions to share a buddy beacon with or invite: id, first and last name and picture.
     */
    synchronized ObjectNode userSuggestions(String text, String viewer) {
        List<ObjectNode> suggestions = new ArrayList<>();
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Account> account : accounts.entrySet()) {
            ObjectNode user = account.getValue().user();
            String name = Json.text(user, "firstName") + " " + Json.text(user, "lastName");
            if (account.getKey().equals(viewer) || !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            suggestions.add(suggestion(user));
        }
        return Json.results(suggestions);
    }

    private static ObjectNode suggestion(ObjectNode user) {
        ObjectNode suggestion = Json.MAPPER.createObjectNode();
        suggestion.put("id", Json.text(user, "id"));
        suggestion.put("firstName", Json.text(user, "firstName"));
        suggestion.put("lastName", Json.text(user, "lastName"));
        String imageId = user.path("meta").path("author").path("profileImageId").asText(null);
        if (imageId != null) {
            suggestion.putObject("primaryImage").put("id", imageId);
        }
        return suggestion;
    }

    /** The users who follow the account's buddy beacon, as suggestions. */
    synchronized ObjectNode followers(String username) {
        List<ObjectNode> users = new ArrayList<>();
        for (String id : followers.getOrDefault(username, Set.of())) {
            for (Account account : accounts.values()) {
                if (id.equals(Json.text(account.user(), "id"))) {
                    users.add(suggestion(account.user()));
                }
            }
        }
        return Json.results(users);
    }

    /** Adds the users of the body's "add" ids to the followers (each must be a user) and drops its "remove" ids. */
    synchronized ObjectNode updateFollowers(String username, JsonNode body) {
        Set<String> ids = followers.computeIfAbsent(username, k -> new LinkedHashSet<>());
        for (JsonNode id : Json.array(body.get("add"))) {
            if (accounts.values().stream().noneMatch(account -> id.asText().equals(Json.text(account.user(), "id")))) {
                throw Json.badRequest("unknown_user");
            }
            ids.add(id.asText());
        }
        for (JsonNode id : Json.array(body.get("remove"))) {
            ids.remove(id.asText());
        }
        return followers(username);
    }

    /**
     * The account's follow link (base URL, "bb/", the user's id), made by POST, revoked by DELETE;
     * none while there is none.
     */
    synchronized ObjectNode followLink(String username, String method, String baseUrl) {
        if ("POST".equals(method)) {
            followLinks.add(username);
        } else if ("DELETE".equals(method)) {
            followLinks.remove(username);
        }
        return Json.results(followLinks.contains(username)
                ? List.of(Json.object().put("url", baseUrl + "bb/" + Json.text(accounts.get(username).user(), "id")))
                : List.of());
    }

    /**
     * The free-text search for the text (unless types leave SEARCH out), then OoiSuggestions for the
     * content whose title starts with the text, then those whose title contains it; with types
     * (Suggestion.Type names), of those types only.
     */
    synchronized ObjectNode suggest(String text, List<String> types, int count, String viewer) {
        if (text == null || text.trim().isEmpty()) {
            throw Json.badRequest("missing_q");
        }
        for (String type : types) {
            if (!OTHER_SUGGESTION_TYPES.contains(type)
                    && !(type.equals(type.toUpperCase(Locale.ROOT)) && SUGGESTED_TYPES.contains(type.toLowerCase(Locale.ROOT)))) {
                throw Json.badRequest("invalid_type");
            }
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        List<ObjectNode> starting = new ArrayList<>();
        List<ObjectNode> containing = new ArrayList<>();
        for (Stored stored : objects.values()) {
            String type = Json.text(stored.json(), "type");
            String title = Json.text(stored.json(), "title");
            if (!visible(stored, viewer) || !SUGGESTED_TYPES.contains(type) || title == null
                    || !types.isEmpty() && !types.contains(type.toUpperCase(Locale.ROOT))) {
                continue;
            }
            String lowerTitle = title.toLowerCase(Locale.ROOT);
            if (lowerTitle.startsWith(lower)) {
                starting.add(stored.json());
            } else if (lowerTitle.contains(lower)) {
                containing.add(stored.json());
            }
        }
        starting.addAll(containing);

        List<ObjectNode> suggestions = new ArrayList<>();
        if (types.isEmpty() || types.contains("SEARCH")) {
            // the free-text search for the typed text comes first
            suggestions.add(Json.object().put("type", "SEARCH").put("title", text.trim()));
        }
        for (ObjectNode object : starting.subList(0, Math.min(Math.max(count, 0), starting.size()))) {
            ObjectNode suggestion = Json.object()
                    .put("id", Json.text(object, "id"))
                    .put("title", Json.text(object, "title"))
                    .put("type", Json.text(object, "type").toUpperCase(Locale.ROOT));
            String subtitle = Json.text(object.get("category"), "title");
            if (subtitle != null) {
                suggestion.put("subtitle", subtitle);
            }
            if (object.has("point")) {
                suggestion.set("point", object.get("point").deepCopy());
            }
            suggestions.add(suggestion);
        }
        return Json.results(suggestions);
    }

    /** Whether the id is an image's: an image object anywhere in the content, a primary or a profile image. */
    synchronized boolean isImage(String id) {
        for (Stored stored : objects.values()) {
            if (mentionsImage(stored.json(), id)) {
                return true;
            }
        }
        return false;
    }

    /** The image object with the id in the content the viewer can see, as the content's owner holds it; null when there is none. */
    private Stored image(String id, String viewer) {
        for (Stored stored : objects.values()) {
            for (JsonNode image : visible(stored, viewer) ? stored.json().findParents("id") : List.<JsonNode>of()) {
                if ("image".equals(Json.text(image, "type")) && id.equals(Json.text(image, "id"))) {
                    return new Stored((ObjectNode) image, stored.owner());
                }
            }
        }
        return null;
    }

    private static boolean mentionsImage(JsonNode node, String id) {
        if (node.isObject()) {
            if ("image".equals(Json.text(node, "type")) && id.equals(Json.text(node, "id"))
                    || id.equals(Json.text(node.get("primaryImage"), "id"))
                    || id.equals(Json.text(node, "profileImageId"))) {
                return true;
            }
        }
        for (JsonNode child : node) {
            if (mentionsImage(child, id)) {
                return true;
            }
        }
        return false;
    }

    // --- categories and project data ---

    /**
     * The category tree of a content type; with onlyWithContent, only the categories that have
     * public content of that type in them or below them.
     */
    synchronized ObjectNode categoryTree(String type, boolean onlyWithContent) {
        ObjectNode tree = tree(type);
        if (onlyWithContent) {
            Set<String> used = new HashSet<>();
            for (Stored stored : objects.values()) {
                if (stored.owner() == null && type.equals(Json.text(stored.json(), "type"))) {
                    used.add(Json.text(stored.json().get("category"), "id"));
                }
            }
            prune(tree, node -> used.contains(Json.text(node, "id")));
        }
        return Json.results(List.of(tree));
    }

    /** The category tree of a content type cut down to the categories that can be routed (with routing) and those above them. */
    synchronized ObjectNode routingTree(String type) {
        ObjectNode tree = tree(type);
        prune(tree, node -> node.hasNonNull("routing"));
        return Json.results(List.of(tree));
    }

    private ObjectNode tree(String type) {
        ObjectNode tree = type == null ? null : categoryTrees.get(type);
        if (tree == null) {
            throw new HttpError(404, "unknown_type");
        }
        ObjectNode copy = tree.deepCopy();
        withType(copy, Json.text(copy, "ooiType"));
        return copy;
    }

    /** Each category of a tree is of the tree's content type. */
    private static void withType(ObjectNode node, String ooiType) {
        if (ooiType != null && !node.has("ooiType")) {
            node.put("ooiType", ooiType);
        }
        if (node.has("categories")) {
            node.get("categories").forEach(child -> withType((ObjectNode) child, ooiType));
        }
    }

    /** Removes the sub categories that neither keep nor have one below them that does; whether anything in the node is kept. */
    private static boolean prune(ObjectNode node, Predicate<ObjectNode> keep) {
        boolean kept = keep.test(node);
        Iterator<JsonNode> children = Json.array(node.get("categories")).elements();
        while (children.hasNext()) {
            if (prune((ObjectNode) children.next(), keep)) {
                kept = true;
            } else {
                children.remove();
            }
        }
        return kept;
    }

    private Set<String> categoryAndBelow(String id) {
        Set<String> ids = new HashSet<>();
        ids.add(id);
        for (ObjectNode tree : categoryTrees.values()) {
            collect(find(tree, id), ids);
        }
        return ids;
    }

    private static JsonNode find(JsonNode node, String id) {
        if (id.equals(Json.text(node, "id"))) {
            return node;
        }
        for (JsonNode child : node.path("categories")) {
            JsonNode found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(JsonNode node, Set<String> ids) {
        if (node != null) {
            ids.add(Json.text(node, "id"));
            node.path("categories").forEach(child -> collect(child, ids));
        }
    }

    /**
     * The filter settings of searches for the type (a filter type name in lower case), with a
     * category also those of the category; none for a type without settings.
     */
    ObjectNode filterSettings(String type, String category) {
        if (type == null) {
            throw Json.badRequest("missing_type");
        }
        ArrayNode settings = Json.array(filterSettings.get(category != null ? type + "/" + category : type));
        return Json.results(settings.deepCopy());
    }

    /** The settings of searches over all types (the one kind of search, ALL). */
    ObjectNode searchSettings() {
        ObjectNode setting = Json.object().put("type", "ALL");
        setting.set("filterSettings", Json.array(filterSettings.get("all")).deepCopy());
        return Json.results(List.of(setting));
    }

    /** The flight video music, each track with the URL that serves it ({@code v2/project/music/<name>}). */
    ObjectNode music(String baseUrl) {
        List<ObjectNode> tracks = new ArrayList<>();
        for (JsonNode track : music) {
            tracks.add(((ObjectNode) track.deepCopy()).put("url", baseUrl + "v2/project/music/" + Json.text(track, "name")));
        }
        return Json.results(tracks);
    }

    boolean isMusic(String name) {
        for (JsonNode track : music) {
            if (Json.text(track, "name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    ObjectNode contentTypes() {
        return Json.results(contentTypes.deepCopy());
    }

    /** The project page of the type (lower case), as a one-element result. */
    ObjectNode projectPage(String type) {
        JsonNode page = projectPages.get(type);
        if (page == null) {
            throw new HttpError(404, "unknown_page");
        }
        return Json.results(List.of(page.deepCopy()));
    }

    String portalPage(String name) {
        String page = portalPages.get(name);
        if (page == null) {
            throw new HttpError(404, "unknown_page");
        }
        return page;
    }

    /** The named platform data of the category; a category without such data has none. */
    ObjectNode platformData(String name, String categoryId) {
        JsonNode byCategory = categoryPlatformData.get(name);
        if (byCategory == null) {
            throw new HttpError(404, "unknown_platform_data");
        }
        return Json.results(Json.array(byCategory.path(categoryId)).deepCopy());
    }

    ObjectNode platformData(String name) {
        ArrayNode list = platformData.get(name);
        if (list == null) {
            throw new HttpError(404, "unknown_platform_data");
        }
        return Json.results(list.deepCopy());
    }

    /**
     * The forecast for an object, its days dated from today (UTC) on, with the URL its icons are
     * found under.
     */
    ObjectNode weather(String id, String iconBaseUrl) {
        ObjectNode forecast = weather.get(id);
        if (forecast == null) {
            throw new HttpError(404, "unknown_id");
        }
        forecast = forecast.deepCopy();
        forecast.put("iconBaseUrl", iconBaseUrl);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        int day = 0;
        for (JsonNode node : forecast.path("days")) {
            String date = today.plusDays(day++).toString();
            ((ObjectNode) node).put("date", date);
            for (JsonNode period : node.path("periods")) {
                dated(period, date, "begin", "end");
            }
            dated(node.path("forecast").path("astronomy"), date, "sunrise", "sunset");
        }
        return Json.results(List.of(forecast));
    }

    /** Puts the day's date in front of the seed's times of day ("T06:00:00+02:00"). */
    private static void dated(JsonNode node, String date, String... fields) {
        for (String field : fields) {
            String time = node.path(field).asText("");
            if (time.startsWith("T")) {
                ((ObjectNode) node).put(field, date + time);
            }
        }
    }

    // --- comments ---

    /** The comments for an object, newest first, a page of them with the total. */
    synchronized ObjectNode comments(String ooiId, int offset, int count) {
        if (ooiId == null || ooiId.isEmpty()) {
            throw Json.badRequest("missing_ooi");
        }
        if (offset < 0 || count < 0) {
            throw Json.badRequest("invalid_paging");
        }
        List<ObjectNode> comments = new ArrayList<>();
        for (Stored stored : objects.values()) {
            if ("comment".equals(Json.text(stored.json(), "type")) && ooiId.equals(Json.text(stored.json().get("for"), "id"))) {
                comments.add(stored.json());
            }
        }
        comments.sort(NEWEST_FIRST);
        List<ObjectNode> page = new ArrayList<>();
        for (int i = offset; i < comments.size() && i < (long) offset + count; i++) {
            page.add(comments.get(i).deepCopy());
        }
        ObjectNode answer = Json.results(page);
        answer.put("total", comments.size());
        return answer;
    }

    /** Stores a comment of the user for an object they can see: the server gives it its id (unless it has one), author and times. */
    synchronized ObjectNode addComment(String username, ObjectNode comment) {
        String forId = Json.text(comment.get("for"), "id");
        if (forId == null) {
            throw Json.badRequest("missing_for");
        }
        Stored target = objects.get(forId);
        if (!visible(target, username)) {
            throw new HttpError(404, "unknown_id");
        }
        String id = Json.text(comment, "id");
        if (id == null) {
            id = UUID.randomUUID().toString();
        } else if (objects.containsKey(id)) {
            throw Json.badRequest("id_taken");
        }
        comment.put("type", "comment").put("id", id);
        ObjectNode forOoi = comment.putObject("for").put("id", forId);
        forOoi.put("type", Json.text(target.json(), "type")).put("title", Json.text(target.json(), "title"));

        ObjectNode user = accounts.get(username).user();
        ObjectNode meta = comment.get("meta") instanceof ObjectNode m ? m : comment.putObject("meta");
        ObjectNode author = meta.putObject("author").put("id", Json.text(user, "id")).put("name", Json.text(user, "title"));
        String profileImage = Json.text(user.path("meta").path("author"), "profileImageId");
        if (profileImage != null) {
            author.put("profileImageId", profileImage);
        }
        String now = Instant.ofEpochMilli(tick()).toString();
        meta.put("workflow", "PUBLISHED");
        meta.putObject("timestamp").put("createdAt", now).put("lastModifiedAt", now);

        objects.put(id, new Stored(comment, null));
        return Json.results(List.of(comment.deepCopy()));
    }

    // --- sync ---

    private Map<String, SyncItem> repository(String username, String repository) {
        return repositories.computeIfAbsent(username + "/" + repository, key -> new LinkedHashMap<>());
    }

    /** The user's objects of the repository changed after since, the ids deleted after since, and the server time. */
    synchronized ObjectNode syncDown(String username, String repository, long since) {
        List<ObjectNode> changed = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (Map.Entry<String, SyncItem> entry : repository(username, repository).entrySet()) {
            SyncItem item = entry.getValue();
            if (item.time() > since) {
                if (item.deleted()) {
                    deleted.add(entry.getKey());
                } else {
                    changed.add(item.item().deepCopy());
                }
            }
        }
        ObjectNode answer = Json.results(changed);
        deleted.forEach(answer.putArray("deleted")::add);
        answer.put("serverTime", tick());
        return answer;
    }

    /** Stores the items ({@code items}) and deletions ({@code deleted}) the user sends for the repository. */
    synchronized ObjectNode syncUp(String username, String repository, ObjectNode body) {
        ArrayNode items = Json.array(body.get("items"));
        for (JsonNode item : items) {
            if (!item.isObject() || Json.text(item, "id") == null) {
                throw Json.badRequest("missing_id");
            }
        }
        long time = tick();
        List<ObjectNode> stored = store(username, repository, items, time);
        Map<String, SyncItem> objectsOfRepository = repository(username, repository);
        for (JsonNode id : Json.array(body.get("deleted"))) {
            objectsOfRepository.put(id.asText(), new SyncItem(null, time, true));
            Stored object = objects.get(id.asText());
            if (object != null && username.equals(object.owner())) {
                objects.remove(id.asText());
            }
        }
        ObjectNode answer = Json.results(stored);
        answer.put("serverTime", time);
        return answer;
    }

    /**
     * Puts items into the user's repository at the time; content objects among them (with a type)
     * become the user's own content, unless the id is another's or public content.
     */
    private List<ObjectNode> store(String username, String repository, ArrayNode items, long time) {
        List<ObjectNode> stored = new ArrayList<>();
        for (JsonNode node : items) {
            ObjectNode item = (ObjectNode) node.deepCopy();
            String id = Json.text(item, "id");
            repository(username, repository).put(id, new SyncItem(item, time, false));
            Stored existing = objects.get(id);
            if (existing == null && "social_group".equals(Json.text(item, "type"))) {
                // the server records the user who creates a group as its author, who manages it
                ObjectNode meta = item.get("meta") instanceof ObjectNode m ? m : item.putObject("meta");
                meta.set("author", accounts.get(username).user().path("meta").path("author").deepCopy());
            }
            if (Json.text(item, "type") != null && (existing == null || username.equals(existing.owner()))) {
                objects.put(id, new Stored(item, username));
            }
            stored.add(item.deepCopy());
        }
        return stored;
    }
}
