// Stand-in for the Google Drive service, which can't be had here: a loopback HTTP server that
// answers the Drive API v3 calls the Google API client makes for this program (list a folder's
// children, shared drives, get, download, create, resumable upload, rename, delete) on a local
// folder, for one local account. Files get ids as they are first listed or made; "root" is the
// folder itself. The program is pointed at it by the setting "server" in its "ezview_gdrive"
// preferences (see GoogleDriveCache).
package com.alvario.easyview.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDriveServer extends LoopbackServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final Map<String, File> files = new HashMap<>();

    /** Serves root on 127.0.0.1 at a free port. */
    public LocalDriveServer(File root) throws IOException {
        super(root, "/");
        files.put("root", root);
    }

    @Override
    protected synchronized void answer(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any Bearer token is accepted here, whereas the Drive API rejects a token it cannot
            // verify with 401.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                reply(exchange, 401, error(401, "Login Required"));
                return;
            }
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // Media downloads may come under the download address.
            if (path.startsWith("/download/")) path = path.substring("/download".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = (gzip ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
            if (path.equals("/drive/v3/teamdrives")) {
                // Shared drives always come back as an empty list, whereas Drive lists the shared
                // drives the account belongs to.
                reply(exchange, 200, new JSONObject().put("teamDrives", new JSONArray()).toString());
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                Matcher parent = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' IN parents").matcher(query.getOrDefault("q", ""));
                File folder = parent.find() ? files.get(parent.group(1).replace("\\'", "'").replace("\\\\", "\\")) : null;
                if (folder == null || !folder.isDirectory()) {
                    reply(exchange, 404, error(404, "File not found"));
                    return;
                }
                JSONArray children = new JSONArray();
                File[] list = folder.listFiles();
                // All children come back in one page with no nextPageToken, and any other terms in
                // q are ignored, whereas Drive pages its results and applies the whole query.
                if (list != null) for (File child : list) children.put(resource(child));
                reply(exchange, 200, new JSONObject().put("kind", "drive#fileList").put("files", children).toString());
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // The new file always lands in the served folder itself, whatever parents the
                // metadata names, and an existing file of that name is overwritten; Drive places
                // the file in the named parents and allows two files with the same name.
                File file = new File(root, metadata.getString("name"));
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) throw new IOException("outside the folder");
                Files.write(file.toPath(), new byte[0]);
                reply(exchange, 200, resource(file).toString());
            } else if (path.startsWith("/upload/drive/v3/files/")) {
                File file = files.get(path.substring("/upload/drive/v3/files/".length()));
                if (file == null) {
                    reply(exchange, 404, error(404, "File not found"));
                } else if (query.containsKey("upload_id")) {
                    Files.write(file.toPath(), body);
                    reply(exchange, 200, resource(file).toString());
                } else {
                    // Opens a resumable upload session: its address takes the bytes next.
                    exchange.getResponseHeaders().add("Location", getUrl() + path + "?uploadType=resumable&upload_id=" + idOf(file));
                    reply(exchange, 200, new byte[0]);
                }
            } else if (path.startsWith("/drive/v3/files/")) {
                File file = files.get(path.substring("/drive/v3/files/".length()));
                if (file == null || !file.exists()) {
                    reply(exchange, 404, error(404, "File not found"));
                } else if (method.equals("DELETE")) {
                    delete(file);
                    reply(exchange, 204, new byte[0]);
                } else if (method.equals("PATCH")) {
                    JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    File renamed = new File(file.getParentFile(), metadata.optString("name", file.getName()));
                    if (!renamed.equals(file)) Files.move(file.toPath(), renamed.toPath());
                    files.put(idOf(file), renamed);
                    reply(exchange, 200, resource(renamed).toString());
                } else if ("media".equals(query.get("alt"))) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 200, resource(file).toString());
                }
            } else {
                reply(exchange, 404, error(404, "Not Found"));
            }
        } catch (Exception e) {
            reply(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    private String idOf(File file) {
        for (Map.Entry<String, File> entry : files.entrySet()) if (entry.getValue().equals(file)) return entry.getKey();
        String id = "id" + files.size();
        files.put(id, file);
        return id;
    }

    private JSONObject resource(File file) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every non-folder is reported as application/octet-stream, whereas Drive reports the type
        // the file was stored with.
        JSONObject resource = new JSONObject().put("kind", "drive#file").put("id", idOf(file)).put("name", file.getName())
                .put("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream").put("trashed", false)
                .put("isAppAuthorized", true).put("modifiedTime", format.format(new Date(file.lastModified())))
                .put("parents", new JSONArray().put(idOf(file.getParentFile())));
        return file.isDirectory() ? resource : resource.put("size", String.valueOf(file.length()));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }
}
