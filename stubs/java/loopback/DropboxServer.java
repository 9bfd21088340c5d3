package loopback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in: a small replacement of Dropbox's API v2 servers (stubs/, see README), on this machine's
 * loopback, that does what the app's calls ask on a local folder: list, metadata, upload, download,
 * create folder, delete, copy, move, temporary and shared links, account and space usage. The app
 * reaches it through the "Dropbox_Host" setting (DropboxFileBrowserAct.PREF_HOST = getHost()).
 * Paths are matched without regard to case, as Dropbox does; ids are "id:" and the path.
 */
public class DropboxServer extends LoopbackHttpServer {
    private final File root;
    private final String displayName;
    private final String email;
    private final Map<String, JSONObject> sharedLinks = new LinkedHashMap<>();

    public DropboxServer(File root, String displayName, String email) {
        this.root = root;
        this.displayName = displayName;
        this.email = email;
    }

    @Override
    protected Response handle(Request req) throws Exception {
        if (req.method.equals("GET") && req.path.equals("/content")) {
            File f = resolve(req.query.get("path"));
            return f == null || !f.isFile() ? Response.json(404, "{}")
                    : Response.of(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
        String ep = req.path.replaceFirst("^/2/", "");
        String argHeader = req.headers.get("Dropbox-API-Arg");
        JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                : req.body.length > 0 && !req.bodyText().equals("null") ? new JSONObject(req.bodyText()) : new JSONObject();
        switch (ep) {
            case "files/list_folder": {
                File dir = resolve(arg.optString("path"));
                if (dir == null || !dir.isDirectory()) return error("path/not_found/", lookup("path", "not_found"));
                JSONArray entries = new JSONArray();
                list(dir, arg.optBoolean("recursive"), entries);
                return ok(new JSONObject().put("entries", entries).put("cursor", "cursor:" + relPath(dir)).put("has_more", false));
            }
            case "files/list_folder/continue":
                return ok(new JSONObject().put("entries", new JSONArray()).put("cursor", arg.getString("cursor")).put("has_more", false));
            case "files/get_metadata": {
                File f = resolve(arg.getString("path"));
                if (f == null || f.equals(root)) return error("path/not_found/", lookup("path", "not_found"));
                return ok(metadata(f));
            }
            case "files/create_folder":
            case "files/create_folder_v2": {
                File dir = create(arg.getString("path"));
                if (dir.exists()) return error("path/conflict/folder/", new JSONObject().put(".tag", "path")
                        .put("path", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder"))));
                if (!dir.mkdirs()) throw new IOException("mkdir " + dir);
                return ok(versioned(ep, metadata(dir)));
            }
            case "files/delete":
            case "files/delete_v2": {
                File f = resolve(arg.getString("path"));
                if (f == null || f.equals(root)) return error("path_lookup/not_found/", lookup("path_lookup", "not_found"));
                JSONObject md = metadata(f);
                deleteTree(f);
                return ok(versioned(ep, md));
            }
            case "files/copy":
            case "files/copy_v2":
            case "files/move":
            case "files/move_v2": {
                File from = resolve(arg.getString("from_path"));
                if (from == null || from.equals(root)) return error("from_lookup/not_found/", lookup("from_lookup", "not_found"));
                File to = create(arg.getString("to_path"));
                if (to.exists()) return error("to/conflict/", new JSONObject().put(".tag", "to")
                        .put("to", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file"))));
                to.getParentFile().mkdirs();
                if (ep.startsWith("files/move")) {
                    Files.move(from.toPath(), to.toPath());
                } else {
                    copyTree(from, to);
                }
                return ok(versioned(ep, metadata(to)));
            }
            case "files/download":
            case "files/get_thumbnail":
            case "files/get_thumbnail_v2": {
                File f = resolve(arg.has("resource") ? arg.getJSONObject("resource").getString("path") : arg.getString("path"));
                if (f == null || !f.isFile()) return error("path/not_found/", lookup("path", "not_found"));
                Response r = Response.of(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                r.headers.put("dropbox-api-result", ascii(metadata(f).toString()));
                return r;
            }
            case "files/upload": {
                File f = create(arg.getString("path"));
                Object mode = arg.opt("mode");
                boolean overwrite = mode != null && String.valueOf(mode).contains("overwrite");
                if (f.exists() && !overwrite) {
                    if (!arg.optBoolean("autorename")) return error("path/conflict/file/", new JSONObject().put(".tag", "other"));
                    f = freeName(f);
                }
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(req.body);
                }
                if (arg.has("client_modified")) f.setLastModified(parseDate(arg.getString("client_modified")));
                return ok(metadata(f));
            }
            case "files/get_temporary_link": {
                File f = resolve(arg.getString("path"));
                if (f == null || !f.isFile()) return error("path/not_found/", lookup("path", "not_found"));
                return ok(new JSONObject().put("metadata", metadata(f)).put("link", contentUrl(f)));
            }
            case "sharing/create_shared_link_with_settings": {
                File f = resolve(arg.getString("path"));
                if (f == null) return error("path/not_found/", lookup("path", "not_found"));
                JSONObject link = linkMetadata(f);
                sharedLinks.put(relPath(f).toLowerCase(Locale.ROOT), link);
                return ok(link);
            }
            case "sharing/list_shared_links": {
                JSONArray links = new JSONArray();
                File f = arg.has("path") ? resolve(arg.getString("path")) : null;
                for (Map.Entry<String, JSONObject> e : sharedLinks.entrySet()) {
                    if (f == null || e.getKey().equals(relPath(f).toLowerCase(Locale.ROOT))) links.put(e.getValue());
                }
                return ok(new JSONObject().put("links", links).put("has_more", false));
            }
            case "users/get_current_account":
                return ok(account());
            case "users/get_space_usage":
                return ok(new JSONObject().put("used", usedBytes(root)).put("allocation", new JSONObject()
                        .put(".tag", "individual").put("allocated", usedBytes(root) + root.getUsableSpace())));
            default:
                return Response.json(400, "{\"error_summary\":\"unknown endpoint " + ep + "\"}");
        }
    }

    /** The file at a Dropbox path ("", "/a/B", "id:/a/b"), matching each name without case; null if none. */
    private File resolve(String path) {
        if (path == null) return null;
        if (path.startsWith("id:")) path = path.substring(3);
        File cur = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = null;
            String[] names = cur.list();
            if (names == null) return null;
            for (String n : names) {
                if (n.equals(name)) { next = new File(cur, n); break; }
                if (n.equalsIgnoreCase(name)) next = new File(cur, n);
            }
            if (next == null) return null;
            cur = next;
        }
        return cur;
    }

    /** The file for a path that may not exist yet: its existing folders matched without case. */
    private File create(String path) {
        String p = path.startsWith("id:") ? path.substring(3) : path;
        int slash = p.lastIndexOf('/');
        File parent = resolve(p.substring(0, Math.max(slash, 0)));
        if (parent == null) parent = new File(root, p.substring(0, Math.max(slash, 0)));
        File existing = resolve(p);
        return existing != null ? existing : new File(parent, p.substring(slash + 1));
    }

    private String relPath(File f) {
        String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return rel;
    }

    private JSONObject metadata(File f) throws Exception {
        String rel = relPath(f);
        JSONObject md = new JSONObject()
                .put(".tag", f.isDirectory() ? "folder" : "file")
                .put("name", f.getName())
                .put("id", "id:" + rel)
                .put("path_lower", rel.toLowerCase(Locale.ROOT))
                .put("path_display", rel);
        if (f.isFile()) {
            md.put("client_modified", formatDate(f.lastModified()))
                    .put("server_modified", formatDate(f.lastModified()))
                    .put("rev", String.format(Locale.ROOT, "%012x", f.lastModified()))
                    .put("size", f.length())
                    .put("is_downloadable", true);
        }
        return md;
    }

    private JSONObject linkMetadata(File f) throws Exception {
        JSONObject md = metadata(f);
        JSONObject link = new JSONObject().put(".tag", md.getString(".tag"))
                .put("url", contentUrl(f)).put("name", f.getName())
                .put("id", md.getString("id")).put("path_lower", md.getString("path_lower"))
                .put("link_permissions", new JSONObject().put("can_revoke", true)
                        .put("visibility_policies", new JSONArray()).put("can_set_expiry", false)
                        .put("can_remove_expiry", false).put("allow_download", true)
                        .put("can_allow_download", true).put("can_disallow_download", false)
                        .put("allow_comments", false).put("team_restricts_comments", false));
        if (f.isFile()) {
            link.put("client_modified", md.get("client_modified")).put("server_modified", md.get("server_modified"))
                    .put("rev", md.get("rev")).put("size", md.get("size"));
        }
        return link;
    }

    private String contentUrl(File f) throws Exception {
        return "http://" + getHost() + "/content?path=" + java.net.URLEncoder.encode(relPath(f), "UTF-8");
    }

    private JSONObject account() throws Exception {
        StringBuilder id = new StringBuilder("dbid:");
        for (byte b : email.getBytes("UTF-8")) id.append(String.format(Locale.ROOT, "%02x", b));
        while (id.length() < 40) id.append('0');
        String[] parts = displayName.split(" ", 2);
        return new JSONObject()
                .put("account_id", id.substring(0, 40))
                .put("name", new JSONObject().put("given_name", parts[0]).put("surname", parts.length > 1 ? parts[1] : "")
                        .put("familiar_name", parts[0]).put("display_name", displayName)
                        .put("abbreviated_name", displayName.substring(0, 1)))
                .put("email", email).put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", "http://" + getHost() + "/referral").put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private void list(File dir, boolean recursive, JSONArray entries) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            entries.put(metadata(c));
            if (recursive && c.isDirectory()) list(c, true, entries);
        }
    }

    private static JSONObject versioned(String ep, JSONObject md) throws Exception {
        return ep.endsWith("_v2") ? new JSONObject().put("metadata", md) : md;
    }

    private static JSONObject lookup(String tag, String reason) throws Exception {
        return new JSONObject().put(".tag", tag).put(tag, new JSONObject().put(".tag", reason));
    }

    private static Response ok(JSONObject body) {
        return Response.json(200, body.toString());
    }

    private static Response error(String summary, JSONObject error) throws Exception {
        return Response.json(409, new JSONObject().put("error_summary", summary).put("error", error).toString());
    }

    private static String formatDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time / 1000 * 1000));
    }

    private static long parseDate(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s).getTime();
    }

    /** A header carries ASCII only: other characters go as JSON \\u escapes. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 0x80) sb.append(c); else sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
