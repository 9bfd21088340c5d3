package loopback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: a small replacement of Microsoft Graph's OneDrive API (stubs/, see README), on this
 * machine's loopback, that does what the app's calls ask on a local folder: the user and the drive
 * with its quota, items with their children and thumbnails, create folder, rename or move (PATCH),
 * copy, delete, download and upload (by path, and by upload session in chunks), share links. The app
 * reaches it through the "OneDrive_Host" setting (host:port). Ids stay with items while it runs.
 */
public class GraphServer extends LoopbackHttpServer {
    private static final String DRIVE_ID = "drive1";
    private static final Pattern ITEM = Pattern.compile(
            "/v1\\.0/drives/[^/]+/items/([^/:]+)(?::(/.*?):?)?(/children|/content|/thumbnails/[^/]+|/createLink|/createUploadSession|/copy)?");
    private final File root;
    private final String displayName;
    private final String email;
    private final Map<String, File> byId = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>();
    private int nextId;

    public GraphServer(File root, String displayName, String email) {
        this.root = root;
        this.displayName = displayName;
        this.email = email;
        byId.put("root", root);
        ids.put(root.getAbsolutePath(), "root");
    }

    @Override
    protected synchronized Response handle(Request req) throws Exception {
        String p = req.path;
        String expand = req.query.containsKey("$expand") ? req.query.get("$expand") : "";
        if (p.startsWith("/upload-session/")) return uploadChunk(req, p.substring("/upload-session/".length()));
        if (p.equals("/v1.0/me")) {
            return json(200, new JSONObject().put("id", "user1").put("displayName", displayName).put("mail", email).put("userPrincipalName", email));
        }
        if (p.equals("/v1.0/me/drive")) {
            long used = usedBytes(root), free = root.getUsableSpace();
            JSONObject drive = new JSONObject().put("id", DRIVE_ID).put("driveType", "personal")
                    .put("owner", new JSONObject().put("user", new JSONObject().put("displayName", displayName)))
                    .put("quota", new JSONObject().put("total", used + free).put("used", used).put("remaining", free).put("deleted", 0).put("state", "normal"));
            if (expand.contains("root")) drive.put("root", item(root, expand.contains("children"), false));
            return json(200, drive);
        }
        Matcher m = ITEM.matcher(p);
        if (!m.matches()) return error(400, "invalidRequest", p);
        File base = byId.get(m.group(1));
        if (base == null || !base.exists()) return error(404, "itemNotFound", m.group(1));
        File f = m.group(2) == null ? base : new File(base, m.group(2).substring(1));
        String op = m.group(3) == null ? "" : m.group(3);
        String method = req.method;
        JSONObject body = req.body.length > 0 && req.bodyText().trim().startsWith("{") ? new JSONObject(req.bodyText()) : new JSONObject();
        if (op.equals("/content") && method.equals("PUT")) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(req.body);
            }
            return json(201, item(f, false, false));
        }
        if (op.equals("/createUploadSession")) {
            String session = String.valueOf(++nextId);
            String behavior = body.optJSONObject("item") != null ? body.getJSONObject("item").optString("@microsoft.graph.conflictBehavior") : "";
            uploads.put(session, new Object[]{f, behavior, new ByteArrayOutputStream()});
            return json(200, new JSONObject().put("uploadUrl", "http://" + getHost() + "/upload-session/" + session)
                    .put("expirationDateTime", date(System.currentTimeMillis() + 3600000)));
        }
        if (!f.exists()) return error(404, "itemNotFound", p);
        switch (op) {
            case "":
                if (method.equals("DELETE")) {
                    deleteTree(f);
                    return Response.of(204, "application/json", new byte[0]);
                }
                if (method.equals("PATCH")) return patch(f, body);
                return json(200, item(f, expand.contains("children"), expand.contains("thumbnails")));
            case "/children":
                if (method.equals("POST")) {
                    File child = new File(f, body.getString("name"));
                    if (child.exists()) {
                        if (!"rename".equals(body.optString("@microsoft.graph.conflictBehavior"))) return error(409, "nameAlreadyExists", "Name already exists");
                        child = freeName(child);
                    }
                    if (body.has("folder")) child.mkdirs(); else child.createNewFile();
                    return json(201, item(child, false, false));
                }
                JSONObject list = item(f, true, expand.contains("thumbnails"));
                return json(200, new JSONObject().put("value", list.getJSONArray("children")));
            case "/content":
                return Response.of(200, mimeType(f), Files.readAllBytes(f.toPath()));
            case "/createLink":
                return json(201, new JSONObject().put("id", "link-" + idOf(f)).put("roles", new JSONArray().put(
                        "view".equals(body.optString("type")) ? "read" : "write"))
                        .put("link", new JSONObject().put("type", body.optString("type")).put("scope", body.optString("scope"))
                                .put("webUrl", contentUrl(f))));
            case "/copy": { // done at once; the answer points at the copy, as a finished copy's monitor does
                File parent = body.optJSONObject("parentReference") != null ? byId.get(body.getJSONObject("parentReference").getString("id")) : f.getParentFile();
                if (parent == null) return error(404, "itemNotFound", "parentReference");
                File copy = freeName(new File(parent, body.optString("name", f.getName())));
                copyTree(f, copy);
                Response r = Response.of(202, "application/json", new byte[0]);
                r.headers.put("Location", "http://" + getHost() + "/v1.0/drives/" + DRIVE_ID + "/items/" + idOf(copy));
                return r;
            }
            default: // thumbnails/{set}
                return json(200, thumbnailSet(f));
        }
    }

    /** Rename (name) and move (parentReference.id); "fail" refuses a name that is taken. */
    private Response patch(File f, JSONObject body) throws Exception {
        File parent = f.getParentFile();
        JSONObject ref = body.optJSONObject("parentReference");
        if (ref != null && ref.has("id")) parent = byId.get(ref.getString("id"));
        File to = new File(parent, body.optString("name", f.getName()));
        if (!to.equals(f)) {
            if (to.exists()) {
                if ("fail".equals(body.optString("@microsoft.graph.conflictBehavior", "fail"))) return error(409, "nameAlreadyExists", "Name already exists");
                to = freeName(to);
            }
            Files.move(f.toPath(), to.toPath());
            String oldPrefix = f.getAbsolutePath();
            for (Map.Entry<String, File> e : new HashMap<>(byId).entrySet()) {
                String path = e.getValue().getAbsolutePath();
                if (path.equals(oldPrefix) || path.startsWith(oldPrefix + File.separator)) {
                    File moved = new File(to.getAbsolutePath() + path.substring(oldPrefix.length()));
                    ids.remove(path);
                    byId.put(e.getKey(), moved);
                    ids.put(moved.getAbsolutePath(), e.getKey());
                }
            }
        }
        return json(200, item(to, false, false));
    }

    /** An upload session's chunk ("Content-Range: bytes a-b/total"); the last one writes the file. */
    private Response uploadChunk(Request req, String session) throws Exception {
        Object[] up = uploads.get(session);
        if (up == null) return error(404, "itemNotFound", session);
        ByteArrayOutputStream data = (ByteArrayOutputStream) up[2];
        data.write(req.body);
        String range = req.headers.get("Content-Range");
        long total = range == null ? data.size() : Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (data.size() < total) {
            return json(202, new JSONObject().put("nextExpectedRanges", new JSONArray().put(data.size() + "-")));
        }
        uploads.remove(session);
        File f = (File) up[0];
        if (f.exists() && "rename".equals(up[1])) f = freeName(f);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            data.writeTo(out);
        }
        return json(201, item(f, false, false));
    }

    private String idOf(File f) {
        String id = ids.get(f.getAbsolutePath());
        if (id == null) {
            id = "item" + (++nextId);
            ids.put(f.getAbsolutePath(), id);
            byId.put(id, f);
        }
        return id;
    }

    private JSONObject item(File f, boolean children, boolean thumbnails) throws Exception {
        JSONObject item = new JSONObject().put("id", idOf(f)).put("name", f.equals(root) ? "root" : f.getName())
                .put("size", f.isFile() ? f.length() : usedBytes(f))
                .put("createdDateTime", date(f.lastModified())).put("lastModifiedDateTime", date(f.lastModified()))
                .put("webUrl", contentUrl(f));
        if (!f.equals(root)) {
            String parentPath = f.getParentFile().getAbsolutePath().substring(root.getAbsolutePath().length());
            item.put("parentReference", new JSONObject().put("driveId", DRIVE_ID).put("id", idOf(f.getParentFile()))
                    .put("path", "/drive/root:" + parentPath.replace(File.separatorChar, '/')));
        }
        File[] list = f.listFiles();
        if (f.isDirectory()) {
            item.put("folder", new JSONObject().put("childCount", list == null ? 0 : list.length));
        } else {
            item.put("file", new JSONObject().put("mimeType", mimeType(f))).put("@microsoft.graph.downloadUrl", contentUrl(f));
        }
        if (thumbnails) {
            item.put("thumbnails", f.isFile() && mimeType(f).startsWith("image/") ? new JSONArray().put(thumbnailSet(f)) : new JSONArray());
        }
        if (children) {
            JSONArray array = new JSONArray();
            if (list != null) for (File c : list) array.put(item(c, false, thumbnails));
            item.put("children", array);
        }
        return item;
    }

    /** Thumbnails of an image are the image itself, served from this server. */
    private JSONObject thumbnailSet(File f) throws Exception {
        JSONObject thumb = new JSONObject().put("url", contentUrl(f));
        return new JSONObject().put("id", "0").put("small", thumb).put("medium", thumb).put("large", thumb);
    }

    private String contentUrl(File f) throws Exception {
        return "http://" + getHost() + "/v1.0/drives/" + DRIVE_ID + "/items/" + URLEncoder.encode(idOf(f), "UTF-8") + "/content";
    }

    private static String mimeType(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static String date(long time) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(time));
    }

    private static Response json(int status, JSONObject body) {
        return Response.json(status, body.toString());
    }

    private static Response error(int status, String code, String message) throws Exception {
        return json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
