// Stand-in for the Dropbox service, which can't be had here: a loopback HTTP server that answers the
// Dropbox API v2 calls the Dropbox SDK makes for this program (current account, list a folder,
// download, upload, delete, move) on a local folder, for one local account. The program is pointed
// at it by the setting "server" in its "ezview_dropbox" preferences (see DropboxClientProvider).
package com.alvario.easyview.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocalDropboxServer extends LoopbackServer {

    /** Serves root on 127.0.0.1 at a free port. */
    public LocalDropboxServer(File root) throws IOException {
        super(root, "/2/");
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted here, whereas Dropbox answers 401 for a token
            // it does not know.
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
                reply(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            String route = exchange.getRequestURI().getPath().substring("/2/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JSONObject arg = header != null ? new JSONObject(header) : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            switch (route) {
                case "users/get_current_account":
                    // The same fixed local account comes back for every token, whereas Dropbox
                    // returns the account that owns the token.
                    reply(exchange, 200, account().toString());
                    return;
                case "files/list_folder": {
                    File folder = fileOf(arg.getString("path"));
                    if (!folder.isDirectory()) {
                        notFound(exchange);
                        return;
                    }
                    JSONArray entries = new JSONArray();
                    File[] children = folder.listFiles();
                    if (children != null) for (File child : children) entries.put(metadata(child));
                    // The whole listing comes back in one page with has_more false, whereas
                    // Dropbox may split it over list_folder/continue calls.
                    reply(exchange, 200, new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false).toString());
                    return;
                }
                case "files/download": {
                    File file = fileOf(arg.getString("path"));
                    if (!file.isFile()) {
                        notFound(exchange);
                        return;
                    }
                    exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
                case "files/upload": {
                    File file = fileOf(arg.getString("path"));
                    file.getParentFile().mkdirs();
                    // The body always replaces any file at that path, and mode and autorename are
                    // ignored, whereas Dropbox's default mode, add, refuses to overwrite an
                    // existing file.
                    Files.write(file.toPath(), body);
                    reply(exchange, 200, metadata(file).toString());
                    return;
                }
                case "files/delete_v2": {
                    File file = fileOf(arg.getString("path"));
                    if (!file.exists()) {
                        notFound(exchange);
                        return;
                    }
                    JSONObject deleted = metadata(file);
                    delete(file);
                    reply(exchange, 200, new JSONObject().put("metadata", deleted).toString());
                    return;
                }
                case "files/move_v2": {
                    File from = fileOf(arg.getString("from_path"));
                    File to = fileOf(arg.getString("to_path"));
                    if (!from.exists()) {
                        notFound(exchange);
                        return;
                    }
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    reply(exchange, 200, new JSONObject().put("metadata", metadata(to)).toString());
                    return;
                }
                default:
                    reply(exchange, 400, "Unknown API function: " + route);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** A Dropbox path ("" or "/a/b") as a file below root; none outside it. */
    private File fileOf(String path) throws IOException {
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) throw new IOException("outside the folder: " + path);
        return file;
    }

    private String pathOf(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private JSONObject metadata(File file) throws Exception {
        String path = pathOf(file);
        JSONObject metadata = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.hashCode())).put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
        if (file.isDirectory()) return metadata;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        return metadata.put("client_modified", modified).put("server_modified", modified)
                .put("rev", String.format("%016x", file.lastModified())).put("size", file.length());
    }

    private static JSONObject account() throws Exception {
        JSONObject name = new JSONObject().put("given_name", "Local").put("surname", "User").put("familiar_name", "Local")
                .put("display_name", "Local User").put("abbreviated_name", "LU");
        return new JSONObject().put("account_id", "dbid:" + "0".repeat(35)).put("name", name).put("email", "local.user@dropbox.local")
                .put("email_verified", true).put("disabled", false).put("locale", "en").put("referral_link", "http://127.0.0.1/")
                .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        reply(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }
}
