// Stand-in for Sardine's client (see ../Sardine.java): WebDAV requests over OkHttp, with basic
// authentication once credentials are set.
package com.github.sardine.impl;

import android.util.Xml;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

public class SardineImpl implements Sardine {
    private static final MediaType XML = MediaType.get("text/xml; charset=utf-8");
    private final OkHttpClient http = new OkHttpClient();
    private String credentials = null;
    /** The locks this client holds, by URL; their tokens go with later requests to that URL. */
    private final java.util.Map<String, String> locks = new java.util.HashMap<>();

    @Override
    public void setCredentials(String username, String password) {
        credentials = Credentials.basic(username, password);
    }

    private Response send(Request.Builder request) throws IOException {
        // Basic credentials go with every request from the start, whereas Sardine's Apache
        // HttpClient client sends them only after a 401 challenge unless preemptive authentication
        // is enabled for the host.
        if (credentials != null) request.header("Authorization", credentials);
        String url = request.build().url().toString();
        String token = locks.get(url);
        // Tagged with its URL, so that the token is asked of this resource alone and not of its folder.
        if (token != null) request.header("If", "<" + url + "> (<" + token + ">)");
        Response response = http.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            // A failed status becomes a plain IOException carrying the code in its message,
            // whereas Sardine throws SardineException, whose getStatusCode gives the status.
            throw new IOException(response.code() + " " + response.message());
        }
        return response;
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><allprop/></propfind>";
        try (Response response = send(new Request.Builder().url(url).header("Depth", "1").method("PROPFIND", RequestBody.create(query, XML)))) {
            return parse(response.body().string());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The responses of a multistatus answer: name from the href, folder, length and date from the props. */
    private static List<DavResource> parse(String multistatus) throws Exception {
        List<DavResource> resources = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(multistatus));
        String href = "", length = "", modified = "", tag = "";
        boolean folder = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if (tag.equals("response")) {
                    href = length = modified = "";
                    folder = false;
                } else if (tag.equals("collection")) {
                    folder = true;
                }
            } else if (event == XmlPullParser.TEXT) {
                if (tag.equals("href")) href += parser.getText().trim();
                else if (tag.equals("getcontentlength")) length += parser.getText().trim();
                else if (tag.equals("getlastmodified")) modified += parser.getText().trim();
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("response")) resources.add(resource(href, folder, length, modified));
                tag = "";
            }
        }
        return resources;
    }

    private static DavResource resource(String href, boolean folder, String length, String modified) throws Exception {
        String path = URLDecoder.decode(href, "UTF-8");
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        Date date = new Date(0);
        if (!modified.isEmpty()) date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(modified);
        return new DavResource(name, folder, length.isEmpty() ? 0L : Long.parseLong(length), date);
    }

    @Override
    public InputStream get(String url) throws IOException {
        return send(new Request.Builder().url(url).get()).body().byteStream();
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        send(new Request.Builder().url(url).put(RequestBody.create(localFile, MediaType.parse(contentType)))).close();
    }

    @Override
    public void delete(String url) throws IOException {
        send(new Request.Builder().url(url).delete()).close();
    }

    @Override
    public void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException {
        send(new Request.Builder().url(sourceUrl).header("Destination", destinationUrl).header("Overwrite", overwrite ? "T" : "F").method("MOVE", null)).close();
    }

    @Override
    public void createDirectory(String url) throws IOException {
        send(new Request.Builder().url(url).method("MKCOL", null)).close();
    }

    @Override
    public String lock(String url) throws IOException {
        String query = "<?xml version=\"1.0\" encoding=\"utf-8\"?><lockinfo xmlns=\"DAV:\"><lockscope><exclusive/></lockscope><locktype><write/></locktype></lockinfo>";
        try (Response response = send(new Request.Builder().url(url).method("LOCK", RequestBody.create(query, XML)))) {
            String token = response.header("Lock-Token", "").replace("<", "").replace(">", "");
            locks.put(response.request().url().toString(), token);
            return token;
        }
    }

    @Override
    public void unlock(String url, String token) throws IOException {
        locks.values().remove(token);
        send(new Request.Builder().url(url).header("Lock-Token", "<" + token + ">").method("UNLOCK", null)).close();
    }
}
