/*
 * Stand-in for the Facebook Graph API and its OAuth sign-in dialog, which can't be had here: a
 * small HTTP server on loopback that answers only the calls that FacebookEngine and the sign-in
 * make. Its users, friends, albums and photos start from a seed file (seed.json beside this file);
 * seeded photos are solid-colour PNGs that it makes at the given size. Point the app at it with
 * the system properties facebook.graph (getBase()) and facebook.oauth (getBase() + "dialog/oauth").
 */
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStandIn {

    private final HttpServer server;
    private final String base;
    /** Users, albums, photos and posts by id, as stored; albums get count and cover_photo when read. */
    private final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    private final Set<String> albums = new HashSet<String>();
    /** "id/friends", "id/albums", "id/photos", "id/feed": the ids of an object's list. */
    private final Map<String, List<String>> edges = new HashMap<String, List<String>>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final String owner;
    private long lastId = 90000;

    /**
     * Loads the seed and serves on a free loopback port. The first seeded user is the one who
     * signs in.
     */
    public static GraphStandIn start(File seed) throws IOException, JSONException {
        return new GraphStandIn(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    }

    private GraphStandIn(JSONObject seed) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The base is plain HTTP on loopback, while the Graph API is served only over HTTPS.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONArray users = seed.getJSONArray("users");
        owner = users.getJSONObject(0).getString("id");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String id = user.getString("id");
            objects.put(id, new JSONObject().put("id", id)
                    .put("name", user.getString("first_name") + " " + user.getString("last_name"))
                    .put("first_name", user.getString("first_name"))
                    .put("last_name", user.getString("last_name")));
            JSONArray friends = user.optJSONArray("friends");
            for (int f = 0; friends != null && f < friends.length(); f++) {
                edge(id, "friends").add(friends.getString(f));
            }
            JSONArray userAlbums = user.optJSONArray("albums");
            for (int a = 0; userAlbums != null && a < userAlbums.length(); a++) {
                JSONObject album = userAlbums.getJSONObject(a);
                String albumId = addAlbum(id, album.getString("name"));
                JSONArray photos = album.getJSONArray("photos");
                for (int p = 0; p < photos.length(); p++) {
                    JSONObject photo = photos.getJSONObject(p);
                    addPhoto(albumId, png(photo.getInt("width"), photo.getInt("height"), photo.getString("color")), null);
                }
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBase() {
        return base;
    }

    private static byte[] png(int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<String> edge(String id, String name) {
        return edges.computeIfAbsent(id + "/" + name, k -> new ArrayList<String>());
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private String addAlbum(String userId, String name) throws JSONException {
        String id = newId();
        objects.put(id, new JSONObject().put("id", id).put("name", name).put("from", userId));
        albums.add(id);
        edge(userId, "albums").add(id);
        return id;
    }

    private String addPhoto(String ownerId, byte[] bytes, String message) throws IOException, JSONException {
        String id = newId();
        JSONObject photo = new JSONObject().put("id", id)
                .put("picture", base + "img/" + id + "/picture")
                .put("source", base + "img/" + id + "/source")
                .put("link", base + id)
                .put("name", message);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) {
            photo.put("width", image.getWidth()).put("height", image.getHeight());
        }
        images.put(id, bytes);
        objects.put(id, photo);
        edge(ownerId, "photos").add(id);
        return id;
    }

    /** A stored object as the Graph shows it, limited to the asked fields (the id always). */
    private JSONObject view(String id, String fields) throws JSONException {
        JSONObject object = new JSONObject(objects.get(id).toString());
        if (albums.contains(id)) {
            List<String> photos = edge(id, "photos");
            object.put("count", photos.size());
            if (!photos.isEmpty()) {
                object.put("cover_photo", photos.get(0));
            }
        }
        // With no fields parameter every stored field is returned, while the Graph API answers
        // with a default set of fields.
        if (fields == null) {
            return object;
        }
        JSONObject result = new JSONObject().put("id", id);
        for (String field : fields.split(",")) {
            if (object.has(field)) {
                result.put(field, object.get(field));
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
                params.put(pair.getName(), pair.getValue());
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                readBody(exchange, params, files);
            }
            if (path.startsWith("img/") && images.containsKey(path.split("/")[1])) {
                byte[] bytes = images.get(path.split("/")[1]);
                send(exchange, 200, URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes)), bytes);
            } else if (path.equals("dialog/oauth") && params.containsKey("redirect_uri")) {
                String token = "token-" + newId();
                // The token stays valid for as long as the server runs, whatever expires_in says,
                // while Graph tokens expire.
                tokens.put(token, owner);
                exchange.getResponseHeaders().set("Location",
                        params.get("redirect_uri") + "#access_token=" + token + "&expires_in=5183999");
                send(exchange, 302, null, new byte[0]);
            } else if (!tokens.containsKey(params.get("access_token"))) {
                error(exchange, 400, "OAuthException", 190, "Invalid OAuth access token.");
            } else {
                String user = tokens.get(params.get("access_token"));
                String[] parts = path.split("/");
                String id = parts[0].equals("me") ? user : parts[0];
                boolean post = "POST".equals(exchange.getRequestMethod());
                if (post && parts.length == 1 && id.equals("feed")) {
                    json(exchange, addPost(user, params));
                } else if (!objects.containsKey(id) || parts.length > 2) {
                    error(exchange, 404, "GraphMethodException", 100, "Unsupported request: " + path);
                } else if (parts.length == 1) {
                    json(exchange, view(id, params.get("fields")));
                } else if (!post) {
                    json(exchange, page(id, parts[1], params));
                } else if (parts[1].equals("feed")) {
                    json(exchange, addPost(id, params));
                } else if (parts[1].equals("albums") && params.containsKey("name")) {
                    json(exchange, new JSONObject().put("id", addAlbum(id, params.get("name"))));
                } else if (parts[1].equals("photos") && files.containsKey("source")) {
                    json(exchange, new JSONObject().put("id", addPhoto(id, files.get("source"), params.get("message"))));
                } else {
                    error(exchange, 400, "GraphMethodException", 100, "Unsupported post request: " + path);
                }
            }
        } catch (JSONException | MessagingException e) {
            error(exchange, 500, "StandInException", 1, String.valueOf(e));
        }
    }

    /** Form fields and multipart text parts become params; multipart parts with a file name, files. */
    private void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException, MessagingException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            for (NameValuePair pair : URLEncodedUtils.parse(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8)) {
                params.put(pair.getName(), pair.getValue());
            }
            return;
        }
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            byte[] content = part.getInputStream().readAllBytes();
            if (part.getFileName() != null) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private JSONObject addPost(String target, Map<String, String> params) throws JSONException {
        String id = target + "_" + newId();
        JSONObject post = new JSONObject().put("id", id);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token")) {
                post.put(param.getKey(), param.getValue());
            }
        }
        objects.put(id, post);
        edge(target, "feed").add(id);
        return new JSONObject().put("id", id);
    }

    /** One page of a list: "data", and "paging" with "next" while more remain. */
    private JSONObject page(String id, String edge, Map<String, String> params) throws JSONException {
        List<String> ids = edge(id, edge);
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(ids.size(), offset + limit); i++) {
            data.put(view(ids.get(i), params.get("fields")));
        }
        JSONObject paging = new JSONObject();
        if (offset + limit < ids.size()) {
            paging.put("next", base + id + "/" + edge + "?offset=" + (offset + limit) + "&limit=" + limit
                    + "&access_token=" + params.get("access_token"));
        }
        return new JSONObject().put("data", data).put("paging", paging);
    }

    private void json(HttpExchange exchange, JSONObject object) throws IOException {
        send(exchange, 200, "application/json", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange exchange, int status, String type, int code, String message) throws IOException {
        String body = "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type
                + "\",\"code\":" + code + "}}";
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

}
