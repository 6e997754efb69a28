// Stand-in for the content API server (the maker's server cannot be had): the HTTP server and its routes.
package com.zendelix.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendelix.apiserver.Json.HttpError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * The content API server stand-in: the routes of the content API ({@code <base URL>v2/<api name>})
 * on 127.0.0.1, answering from a {@link Store} seeded from data.json. The
 * signed-in user is the one whose token the {@code X-Token} header carries. Images are plain PNGs
 * of the asked size in one colour per id; web pages are plain HTML naming what they are.
 */
public final class ApiServer {

    private static final String TOKEN_HEADER = "X-Token";
    private static final int MAX_IMAGE_SIDE = 4096;
    /** The community web pages and their titles. */
    private static final Map<String, String> WEB_PAGES = Map.of("registration", "Registration",
            "resetpassword", "Reset password", "onboarding", "Onboarding", "merge", "Merge accounts");
    /** The single sign-on providers (SingleSignOnProvider raw values). */
    private static final Set<String> SSO_PROVIDERS = Set.of("google", "facebook", "apple");
    /** Android screen densities and their scale over mdpi. */
    private static final Map<String, Double> DENSITIES = Map.of("ldpi", 0.75, "mdpi", 1.0, "hdpi", 1.5,
            "xhdpi", 2.0, "xxhdpi", 3.0, "xxxhdpi", 4.0);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private ApiServer(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    /** Starts a server with a fresh store seeded from data.json, on the port (0: a free one). */
    public static ApiServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        try (InputStream data = ApiServer.class.getResourceAsStream("data.json")) {
            if (data == null) {
                throw new IllegalStateException("data.json of the API server is not on the classpath");
            }
            Store store = new Store((ObjectNode) Json.MAPPER.readTree(data));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "api-server");
                thread.setDaemon(true);
                return thread;
            });
            ApiServer apiServer = new ApiServer(server, executor, store);
            server.createContext("/", apiServer::handle);
            server.setExecutor(executor);
            server.start();
            return apiServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. "http://127.0.0.1:34567/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server on the port given as the argument, or a free one, and prints its base URL. */
    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/v2/")) {
                throw new HttpError(404, "unknown_route");
            }
            route(exchange, exchange.getRequestMethod(), path.substring(4).split("/"),
                    Json.query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        } catch (HttpError e) {
            send(exchange, e.status, "application/json; charset=utf-8", Json.MAPPER.writeValueAsBytes(Json.error(e.code)));
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json; charset=utf-8", Json.MAPPER.writeValueAsBytes(Json.error("server_error")));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String[] path, Map<String, String> query, String token)
            throws IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        String api = path[0];
        String arg = path.length > 1 ? path[1] : null;
        String viewer = store.username(token);
        int length = path.length;

        if (get && length == 2 && (api.equals("contents") || api.equals("snippets"))) {
            ObjectNode answer = store.contents(Json.list(arg), viewer, api.equals("snippets"));
            // a document's file named in the seed relative to the server (documents/<id>) gets its full URL
            for (JsonNode documents : answer.findValues("documents")) {
                for (JsonNode document : documents) {
                    if (Json.text(document, "url") != null && !Json.text(document, "url").contains("://")) {
                        ((ObjectNode) document).put("url", baseUrl() + "v2/" + Json.text(document, "url"));
                    }
                }
            }
            json(exchange, answer);
        } else if (get && length == 2 && api.equals("documents")) {
            send(exchange, 200, "application/pdf", pdf(store.documentTitle(arg, viewer)));
        } else if (get && length == 1 && api.equals("search")) {
            json(exchange, store.search(query, viewer, null));
        } else if (get && length == 2 && api.equals("search") && arg.equals("settings")) {
            json(exchange, store.searchSettings());
        } else if (get && length == 2 && api.equals("filter") && arg.equals("settings")) {
            json(exchange, store.filterSettings(query.get("type"), query.get("category")));
        } else if (get && length == 2 && api.equals("geosearch") && arg.equals("regions")) {
            json(exchange, store.regions(query, viewer));
        } else if (get && length == 1 && api.equals("suggest")) {
            json(exchange, store.suggest(query.get("q"), Json.list(query.get("type")), Json.integer(query, "count", 10), viewer));
        } else if (get && length == 2 && api.equals("routing") && arg.equals("tree")) {
            json(exchange, store.routingTree(query.get("type")));
        } else if (get && length == 2 && api.equals("category") && arg.equals("tree")) {
            json(exchange, store.categoryTree(query.get("type"), Boolean.parseBoolean(query.get("onlyWithContent"))));
        } else if (get && length == 2 && api.equals("project") && arg.equals("contenttypes")) {
            json(exchange, store.contentTypes());
        } else if (get && length == 2 && api.equals("project") && arg.equals("music")) {
            json(exchange, store.music(baseUrl()));
        } else if (get && length == 3 && api.equals("project") && arg.equals("music")) {
            if (!store.isMusic(path[2])) {
                throw new HttpError(404, "unknown_music");
            }
            // a track is a second of silence (WAV, 8 kHz, 8 bit, mono)
            send(exchange, 200, "audio/wav", silence(8000));
        } else if (get && length == 3 && api.equals("project") && arg.equals("pages")) {
            json(exchange, store.projectPage(path[2]));
        } else if (get && length == 3 && api.equals("project") && arg.equals("portalpage")) {
            html(exchange, store.portalPage(path[2]));
        } else if (get && length == 3 && api.equals("project") && arg.equals("inquire")) {
            ObjectNode object = store.object(path[2], viewer);
            String email = Json.text(object.path("contact"), "email");
            html(exchange, page("Inquiry: " + Json.text(object, "title"), false,
                    "Your inquiry about " + Json.text(object, "title") + " (" + Json.text(object, "type") + " " + path[2] + ").",
                    email != null ? "Contact: " + email : null));
        } else if (get && length == 3 && api.equals("platformdata") && arg.equals("iconfonticon")) {
            icon(exchange, query);
        } else if (get && length == 3 && api.equals("platformdata")) {
            json(exchange, store.platformData(arg, path[2]));
        } else if (get && length == 2 && api.equals("platformdata")) {
            json(exchange, store.platformData(arg));
        } else if (get && length == 2 && api.equals("weather")) {
            json(exchange, store.weather(arg, baseUrl() + "v2/weather/icons/"));
        } else if (get && length == 4 && api.equals("weather") && arg.equals("icons")) {
            // a weather icon (<code><size><density suffix>): a solid square in a colour that follows from the name
            png(exchange, 100, 100, path[3], false);
        } else if (get && length == 1 && api.equals("comments")) {
            json(exchange, store.comments(query.get("ooi"), Json.integer(query, "offset", 0), Json.integer(query, "count", 20)));
        } else if (post && length == 1 && api.equals("comments")) {
            json(exchange, store.addComment(signedIn(token), body(exchange)));
        } else if (post && length == 2 && api.equals("community") && arg.equals("login")) {
            json(exchange, store.login(body(exchange)));
        } else if (get && length == 3 && api.equals("community") && arg.equals("viewranger") && path[2].equals("mergeurl")) {
            // the merge page, with the asked options (darkMode, token, sso, providers ...) carried over
            String options = exchange.getRequestURI().getRawQuery();
            json(exchange, Json.results(List.of(Json.object()
                    .put("url", baseUrl() + "v2/community/web/merge" + (options != null ? "?" + options : "")))));
        } else if (get && length == 4 && api.equals("community") && arg.equals("web")
                && (path[2].equals("connect") || path[2].equals("disconnect"))) {
            // the outside account's own web flow, ended: the account is (dis)connected
            String title = store.connect(signedIn(query.get("token")), path[3], path[2].equals("connect"));
            html(exchange, page((path[2].equals("connect") ? "Connected: " : "Disconnected: ") + title, false));
        } else if (get && length >= 3 && api.equals("community") && arg.equals("web")) {
            html(exchange, communityPage(path, query));
        } else if (get && length == 2 && api.equals("community") && arg.equals("connectedaccounts")) {
            json(exchange, store.connectedAccounts(signedIn(token), baseUrl() + "v2/community/web/"));
        } else if (get && length == 2 && api.equals("community") && arg.equals("user")) {
            json(exchange, store.user(signedIn(token)));
        } else if (post && length == 2 && api.equals("community") && arg.equals("user")) {
            json(exchange, store.updateConsents(signedIn(token), body(exchange)));
        } else if (post && length == 3 && api.equals("community") && arg.equals("activation") && path[2].equals("resend")) {
            json(exchange, store.resendActivation(body(exchange)));
        } else if (post && length == 2 && api.equals("community") && arg.equals("logout")) {
            signedIn(token);
            store.logout(token);
            json(exchange, Json.results(List.of()));
        } else if ((get || post) && length == 2 && api.equals("sync")) {
            String username = signedIn(token);
            if (!arg.matches("[a-z_]+")) {
                throw Json.badRequest("invalid_repository");
            }
            json(exchange, get
                    ? store.syncDown(username, arg, since(query.get("since")))
                    : store.syncUp(username, arg, body(exchange)));
        } else if (get && length == 2 && api.equals("buddybeacon") && arg.equals("suggestions")) {
            json(exchange, store.userSuggestions(query.get("q"), signedIn(token)));
        } else if (post && length == 1 && api.equals("buddybeacon")) {
            ObjectNode location = body(exchange);
            if (!location.path("latitude").isNumber() || !location.path("longitude").isNumber()) {
                throw Json.badRequest("invalid_location");
            }
            json(exchange, Json.results(List.of(Json.object().put("time", System.currentTimeMillis()))));
        } else if ((get || post) && length == 2 && api.equals("buddybeacon") && arg.equals("followers")) {
            String username = signedIn(token);
            json(exchange, post ? store.updateFollowers(username, body(exchange)) : store.followers(username));
        } else if (length == 2 && api.equals("buddybeacon") && arg.equals("link")) {
            json(exchange, store.followLink(signedIn(token), method, baseUrl()));
        } else if (get && length == 3 && api.equals("navigation") && arg.equals("geojson")) {
            json(exchange, Json.results(List.of(Geo.route(store.object(path[2], viewer).get("geoJson"), query))));
        } else if (post && length == 2 && api.equals("navigation") && arg.equals("geojson")) {
            json(exchange, Json.results(List.of(Geo.route(body(exchange), query))));
        } else if (get && length == 2 && api.equals("share")) {
            known(arg, viewer);
            json(exchange, Json.results(List.of(Json.object().put("url", baseUrl() + "v2/contents/" + arg))));
        } else if (get && length == 2 && api.equals("socialshareimage")) {
            known(arg, viewer);
            String image = query.get("image");
            if (image != null && !store.isImage(image)) {
                throw new HttpError(404, "unknown_image");
            }
            // a share image is 1200 x 630, made smaller to fit the asked maximum
            double scale = Math.min(1, Math.min(Json.integer(query, "maxWidth", 1200) / 1200.0,
                    Json.integer(query, "maxHeight", 630) / 630.0));
            png(exchange, (int) Math.round(1200 * scale), (int) Math.round(630 * scale), arg + "/" + image, false);
        } else if (get && length == 2 && api.equals("image")) {
            if (!store.isImage(arg)) {
                throw new HttpError(404, "unknown_image");
            }
            sizedPng(exchange, query, arg, Boolean.parseBoolean(query.get("alpha")));
        } else if (get && length == 1 && api.equals("staticmap")) {
            // the map of an object (id) has its colour whatever the size
            String id = query.get("id");
            if (id != null) {
                known(id, viewer);
            }
            sizedPng(exchange, query, id != null ? id : String.valueOf(exchange.getRequestURI().getRawQuery()), false);
        } else {
            throw new HttpError(404, "unknown_route");
        }
    }

    /**
     * The community web pages {@code v2/community/web/<page>} ({@link #WEB_PAGES}) and the single
     * sign-on pages {@code sso/<provider>} and {@code sso/<provider>/native?idToken=}.
     */
    private static String communityPage(String[] path, Map<String, String> query) {
        boolean darkMode = Boolean.parseBoolean(query.get("darkMode"));
        String name = path[2];
        if (path.length == 3 && WEB_PAGES.containsKey(name)) {
            String providers = Json.parameter(query, "providers");
            return page(WEB_PAGES.get(name), darkMode, Boolean.parseBoolean(query.get("sso")) && providers != null
                    ? "Or continue with: " + String.join(", ", Json.list(providers)) : null);
        }
        if (name.equals("sso") && (path.length == 4 || path.length == 5 && path[4].equals("native"))) {
            if (!SSO_PROVIDERS.contains(path[3])) {
                throw new HttpError(404, "unknown_provider");
            }
            if (path.length == 5 && Json.parameter(query, "idToken") == null) {
                throw Json.badRequest("missing_id_token");
            }
            return page("Sign-in with " + path[3] + (path.length == 5 ? " (native)" : ""), darkMode);
        }
        throw new HttpError(404, "unknown_page");
    }

    /** A plain HTML page: the title as heading, then the (escaped) paragraphs that are not null; dark with darkMode. */
    private static String page(String title, boolean darkMode, String... paragraphs) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body")
                .append(darkMode ? " style=\"background:#121212;color:#eeeeee\"" : "").append("><h1>")
                .append(escape(title)).append("</h1>");
        for (String paragraph : paragraphs) {
            if (paragraph != null) {
                html.append("<p>").append(escape(paragraph)).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The signed-in user's name; 401 without a token or with one that is unknown or logged out. */
    private String signedIn(String token) {
        if (token == null) {
            throw new HttpError(401, "not_signed_in");
        }
        String username = store.username(token);
        if (username == null) {
            throw new HttpError(401, "unknown_token");
        }
        return username;
    }

    private void known(String id, String viewer) {
        if (!store.exists(id, viewer)) {
            throw new HttpError(404, "unknown_id");
        }
    }

    private static long since(String value) {
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw Json.badRequest("invalid_since");
        }
    }

    private static ObjectNode body(HttpExchange exchange) throws IOException {
        return Json.parseObject(exchange.getRequestBody().readAllBytes());
    }

    /** A one-page PDF that shows the title. */
    private static byte[] pdf(String title) {
        String page = "BT /F1 18 Tf 72 760 Td (" + title.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + page.length() + " >>\nstream\n" + page + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void json(HttpExchange exchange, JsonNode answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.MAPPER.writeValueAsBytes(answer));
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] silence(int samples) {
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * A PNG of the asked width and height; with only one of them, the other follows from the 4:3
     * shape of the stand-in originals (1200 x 900 without either).
     */
    private static void sizedPng(HttpExchange exchange, Map<String, String> query, String seed, boolean alpha)
            throws IOException {
        int width = Json.integer(query, "width", 0);
        int height = Json.integer(query, "height", 0);
        if (width == 0 && height == 0) {
            width = 1200;
        }
        png(exchange, width != 0 ? width : height * 4 / 3, height != 0 ? height : width * 3 / 4, seed, alpha);
    }

    /** Draws a solid PNG in a colour that follows from the seed; with alpha, one with an alpha channel. */
    private static void png(HttpExchange exchange, int width, int height, String seed, boolean alpha) throws IOException {
        if (width < 1 || height < 1 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE) {
            throw Json.badRequest("invalid_size");
        }
        BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        write(exchange, image);
    }

    /**
     * An icon of the icon font ({@code color=rrggbb}, {@code density} an Android density name,
     * mdpi without): a disc in the colour on a transparent 24 dp square.
     */
    private static void icon(HttpExchange exchange, Map<String, String> query) throws IOException {
        String color = query.getOrDefault("color", "");
        if (!color.matches("[0-9a-fA-F]{6}")) {
            throw Json.badRequest("invalid_color");
        }
        Double scale = DENSITIES.get(query.getOrDefault("density", "mdpi"));
        if (scale == null) {
            throw Json.badRequest("invalid_density");
        }
        int side = (int) Math.round(24 * scale);
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(new Color(Integer.parseInt(color, 16)));
        graphics.fillOval(0, 0, side, side);
        graphics.dispose();
        write(exchange, image);
    }

    private static void write(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }
}
