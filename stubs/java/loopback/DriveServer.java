package loopback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: a small replacement of the Google Drive API v3 server (stubs/, see README), on this
 * machine's loopback, that does what the app's calls ask on a local folder: about (user and quota),
 * list by query, metadata, download, create (folders, and files by resumable upload), update (rename,
 * new content, add or remove a parent: a copy, a move, or a file left with no parent until it is
 * deleted), delete. The app reaches it through the "GoogleDrive_Host" setting (host:port).
 * A file's id stays with it while the server runs; the root folder's id is "root".
 */
public class DriveServer extends LoopbackHttpServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final File root;
    private final String displayName;
    private final String email;
    private final Map<String, File> byId = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Set<String> detached = new HashSet<>();
    private final Map<String, Object[]> uploads = new HashMap<>();
    private int nextId;

    public DriveServer(File root, String displayName, String email) {
        this.root = root;
        this.displayName = displayName;
        this.email = email;
        byId.put("root", root);
        ids.put(root.getAbsolutePath(), "root");
    }

    @Override
    protected synchronized Response handle(Request req) throws Exception {
        String method = req.headers.containsKey("X-HTTP-Method-Override") ? req.headers.get("X-HTTP-Method-Override") : req.method;
        String p = req.path;
        if (p.startsWith("/upload-session/")) return uploadChunk(req, p.substring("/upload-session/".length()));
        boolean upload = p.startsWith("/upload/");
        p = p.replaceFirst("^/(upload/|download/)?drive/v3/", "");
        if (p.equals("about")) {
            return ok(new JSONObject().put("user", new JSONObject().put("displayName", displayName).put("emailAddress", email))
                    .put("storageQuota", new JSONObject().put("usage", String.valueOf(usedBytes(root)))
                            .put("limit", String.valueOf(usedBytes(root) + root.getUsableSpace()))));
        }
        if (p.equals("files") && method.equals("GET")) {
            JSONArray files = new JSONArray();
            for (File f : query(req.query.get("q"))) files.put(metadata(f));
            return ok(new JSONObject().put("files", files));
        }
        if (p.equals("files") && method.equals("POST")) {
            JSONObject md = req.body.length > 0 ? new JSONObject(req.bodyText()) : new JSONObject();
            if (upload) return startUpload(req, null, md);
            File parent = byId.get(md.optJSONArray("parents") != null ? md.getJSONArray("parents").getString(0) : "root");
            if (parent == null) return notFound();
            File f = new File(parent, md.getString("name"));
            if (FOLDER.equals(md.optString("mimeType"))) {
                if (!f.mkdirs() && !f.isDirectory()) throw new IOException("mkdir " + f);
            } else {
                f.createNewFile();
            }
            return ok(metadata(f));
        }
        Matcher m = Pattern.compile("files/([^/]+)(/copy)?").matcher(p);
        if (!m.matches()) return Response.json(400, "{\"error\":{\"code\":400,\"message\":\"unknown " + p + "\"}}");
        String id = m.group(1);
        File f = byId.get(id);
        if (f == null || !f.exists()) return notFound();
        if (m.group(2) != null) {
            JSONObject md = req.body.length > 0 ? new JSONObject(req.bodyText()) : new JSONObject();
            File parent = md.optJSONArray("parents") != null ? byId.get(md.getJSONArray("parents").getString(0)) : f.getParentFile();
            File copy = freeName(new File(parent, md.optString("name", f.getName())));
            copyTree(f, copy);
            return ok(metadata(copy));
        }
        switch (method) {
            case "GET":
                if ("media".equals(req.query.get("alt"))) {
                    return Response.of(200, mimeType(f), Files.readAllBytes(f.toPath()));
                }
                return ok(metadata(f));
            case "DELETE":
                deleteTree(f);
                byId.remove(id);
                detached.remove(id);
                return Response.of(204, "application/json", new byte[0]);
            case "PATCH":
                JSONObject md = req.body.length > 0 ? new JSONObject(req.bodyText()) : new JSONObject();
                if (upload) return startUpload(req, id, md);
                return ok(update(id, f, md, req.query.get("addParents"), req.query.get("removeParents")));
            default:
                return Response.json(405, "{\"error\":{\"code\":405,\"message\":\"" + method + "\"}}");
        }
    }

    /** Applies a rename and parent changes: add and remove is a move, add alone a copy, remove alone leaves it detached. */
    private JSONObject update(String id, File f, JSONObject md, String addParents, String removeParents) throws Exception {
        if (md.has("name") && !md.getString("name").equals(f.getName())) {
            f = move(id, f, new File(f.getParentFile(), md.getString("name")));
        }
        boolean add = addParents != null && !addParents.isEmpty(), remove = removeParents != null && !removeParents.isEmpty();
        if (add && remove) {
            f = move(id, f, new File(byId.get(addParents), f.getName()));
        } else if (add) {
            copyTree(f, freeName(new File(byId.get(addParents), f.getName())));
            JSONObject res = metadata(f);
            res.getJSONArray("parents").put(addParents);
            return res;
        } else if (remove) {
            detached.add(id);
        }
        return metadata(f);
    }

    private File move(String id, File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath());
        // ids stay with the moved file and everything under it
        String oldPrefix = from.getAbsolutePath();
        for (Map.Entry<String, File> e : new HashMap<>(byId).entrySet()) {
            String path = e.getValue().getAbsolutePath();
            if (path.equals(oldPrefix) || path.startsWith(oldPrefix + File.separator)) {
                File moved = new File(to.getAbsolutePath() + path.substring(oldPrefix.length()));
                ids.remove(path);
                byId.put(e.getKey(), moved);
                ids.put(moved.getAbsolutePath(), e.getKey());
            }
        }
        return byId.get(id);
    }

    /** Resumable upload, first request: remembers the metadata and answers with the session's location. */
    private Response startUpload(Request req, String id, JSONObject md) {
        String session = String.valueOf(++nextId);
        uploads.put(session, new Object[]{id, md, new ByteArrayOutputStream()});
        Response r = Response.json(200, "{}");
        r.headers.put("Location", "http://" + getHost() + "/upload-session/" + session);
        return r;
    }

    /** Resumable upload, a chunk: "Content-Range: bytes a-b/total"; the last one writes the file. */
    private Response uploadChunk(Request req, String session) throws Exception {
        Object[] up = uploads.get(session);
        if (up == null) return notFound();
        ByteArrayOutputStream data = (ByteArrayOutputStream) up[2];
        data.write(req.body);
        String range = req.headers.get("Content-Range");
        String total = range == null ? String.valueOf(data.size()) : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && data.size() < Long.parseLong(total)) {
            Response r = Response.json(308, "{}");
            r.headers.put("Range", "bytes=0-" + (data.size() - 1));
            return r;
        }
        uploads.remove(session);
        JSONObject md = (JSONObject) up[1];
        File f;
        if (up[0] != null) {
            f = byId.get((String) up[0]);
        } else {
            File parent = byId.get(md.optJSONArray("parents") != null ? md.getJSONArray("parents").getString(0) : "root");
            if (parent == null) return notFound();
            f = freeName(new File(parent, md.getString("name")));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            data.writeTo(out);
        }
        return ok(metadata(f));
    }

    /** The files that a query of the app's form selects: "trashed = false and 'id' in parents [and name = 'x'] [and mimeType = 'x']". */
    private Iterable<File> query(String q) {
        Set<File> result = new java.util.LinkedHashSet<>();
        String parent = null, name = null, mime = null, notMime = null;
        if (q != null) {
            Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents").matcher(q);
            if (m.find()) parent = unquote(m.group(1));
            m = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(q);
            if (m.find()) name = unquote(m.group(1));
            m = Pattern.compile("mimeType\\s*(!?=)\\s*'([^']*)'").matcher(q);
            if (m.find()) { if (m.group(1).equals("=")) mime = m.group(2); else notMime = m.group(2); }
        }
        File dir = parent == null ? root : byId.get(parent);
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return result;
        for (File c : children) {
            if (detached.contains(idOf(c))) continue;
            if (name != null && !c.getName().equals(name)) continue;
            if (mime != null && !mimeType(c).equals(mime)) continue;
            if (notMime != null && mimeType(c).equals(notMime)) continue;
            result.add(c);
        }
        return result;
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private String idOf(File f) {
        String id = ids.get(f.getAbsolutePath());
        if (id == null) {
            id = "id" + (++nextId);
            ids.put(f.getAbsolutePath(), id);
            byId.put(id, f);
        }
        return id;
    }

    private JSONObject metadata(File f) throws Exception {
        String id = idOf(f);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject md = new JSONObject().put("kind", "drive#file").put("id", id).put("name", f.equals(root) ? "My Drive" : f.getName())
                .put("mimeType", mimeType(f)).put("modifiedTime", fmt.format(new Date(f.lastModified())))
                .put("parents", new JSONArray());
        if (!f.equals(root) && !detached.contains(id)) md.getJSONArray("parents").put(idOf(f.getParentFile()));
        if (f.isFile()) md.put("size", String.valueOf(f.length()));
        return md;
    }

    private static String mimeType(File f) {
        if (f.isDirectory()) return FOLDER;
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static Response ok(JSONObject body) {
        return Response.json(200, body.toString());
    }

    private static Response notFound() {
        return Response.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
    }
}
