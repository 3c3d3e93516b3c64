/*
 * UpdateServerStub: a small working stand-in for the update server, used by the tests and the
 * README (the real server cannot be had here). It serves one release folder on 127.0.0.1 with the
 * JDK's own HTTP server and computes every answer from the request and that folder, read anew
 * at each request:
 *   release.properties  versionCode, versionName, releaseNote, forceUpdate, callToActionTitle,
 *                       installType (0 legacy, 1 session API), appToken
 *   app.apk, splits/*.apk, obb/*.obb (additional files), old/<vc>.apk (a client on <vc> also
 *   gets a jbsdiff patch from it, raw-deflated, cached in .patches/).
 * POST update-info/, sdk-config/, download-update/ take JSON with the appToken (a wrong one: 403).
 * GET/HEAD files/<path> honour "Range: bytes=a-b". Hand run: UpdateServerStub <releaseDir> <port>
 */
package dev.kiki.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.sigpipe.jbsdiff.Diff;
import java.io.*;
import java.net.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class UpdateServerStub {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File releaseDir;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public UpdateServerStub(File releaseDir, int port) {
        this.releaseDir = releaseDir.getAbsoluteFile();
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    /** "http://127.0.0.1:<port>/" (the port actually bound when started with port 0). */
    public String baseUrl() {
        HttpServer s = server;
        return "http://127.0.0.1:" + (s != null ? s.getAddress().getPort() : port) + "/";
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("arguments: <releaseDir> <port>");
        UpdateServerStub stub = new UpdateServerStub(new File(args[0]), Integer.parseInt(args[1]));
        stub.start();
        System.out.println(stub.baseUrl());
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (!path.matches("/(update-info|sdk-config|download-update)/?")) {
                throw new Refusal(404);
            } else if (!method.equals("POST")) {
                throw new Refusal(405);
            } else {
                post(ex, path.replace("/", ""));
            }
        } catch (RuntimeException | IOException e) {
            try { // once a body has started, the client just sees it cut off
                ex.sendResponseHeaders(e instanceof Refusal ? ((Refusal) e).code : 500, -1);
            } catch (IOException alreadySent) { }
        } finally {
            ex.close();
        }
    }

    private void post(HttpExchange ex, String endpoint) throws IOException {
        JsonObject req;
        Long installed;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            req = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            JsonElement vc = req.get("versionCode");
            installed = vc == null || vc.isJsonNull() ? null : vc.getAsLong();
        } catch (RuntimeException e) {
            throw new Refusal(400);
        }
        String props = Files.readString(new File(releaseDir, "release.properties").toPath());
        Properties p = new Properties();
        p.load(new StringReader(props));
        String token = str(req, "appToken");
        if (token == null || !token.equals(p.getProperty("appToken"))) throw new Refusal(403);
        JsonObject out = new JsonObject();
        if (endpoint.equals("sdk-config")) {
            String pkg = str(req, "packageName");
            if (pkg == null) throw new Refusal(400);
            out.addProperty("shareLink", baseUrl() + "share/" + pkg);
        } else if (endpoint.equals("update-info")) {
            out.addProperty("versionCode", Long.parseLong(prop(p, "versionCode")));
            out.addProperty("versionName", prop(p, "versionName"));
            out.addProperty("releaseNote", prop(p, "releaseNote"));
            out.addProperty("isForceUpdate", Boolean.parseBoolean(prop(p, "forceUpdate")));
            out.addProperty("callToActionTitle", prop(p, "callToActionTitle"));
        } else {
            downloadInfo(out, p, token, installed);
        }
        byte[] body = out.toString().getBytes(UTF_8); // JSON, not HTML-escaped
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private void downloadInfo(JsonObject out, Properties p, String token, Long installed)
            throws IOException {
        File apk = new File(releaseDir, "app.apk");
        if (!apk.isFile()) throw new FileNotFoundException(apk.getPath());
        String apkHash = sha1(apk);
        JsonArray diffs = new JsonArray();
        File old = new File(releaseDir, "old/" + installed + ".apk");
        if (installed != null && old.isFile()) {
            String oldHash = sha1(old);
            File patch = patch(old, apk, installed + "-" + oldHash.substring(0, 12)
                    + "-" + apkHash.substring(0, 12) + ".patch");
            JsonObject diff = describe(patch);
            diff.addProperty("upgradeVersionCode", installed);
            diff.addProperty("oldVersionHash", oldHash);
            diffs.add(diff);
        }
        JsonArray splits = parts("splits", ".apk"), obbs = parts("obb", ".obb");
        long total = apk.length();
        for (JsonElement e : splits) total += e.getAsJsonObject().get("size").getAsLong();
        for (JsonElement e : obbs) total += e.getAsJsonObject().get("size").getAsLong();
        out.addProperty("token", token);
        out.add("urls", urls(apk));
        out.addProperty("hash", apkHash);
        out.addProperty("size", apk.length());
        out.add("packageDiffs", diffs);
        out.addProperty("installType", Integer.parseInt(prop(p, "installType")));
        out.addProperty("versionCode", Long.parseLong(prop(p, "versionCode")));
        out.addProperty("isAppBundle", splits.size() > 0);
        out.add("appSplits", splits);
        out.addProperty("hasAdditionalFiles", obbs.size() > 0);
        out.add("additionalFiles", obbs);
        out.addProperty("installationSize", total);
    }

    /** {"size","hash","name","urls"} for each file of dir (in the folder) ending in suffix. */
    private JsonArray parts(String dir, String suffix) throws IOException {
        JsonArray list = new JsonArray();
        File[] files = new File(releaseDir, dir).listFiles((d, name) -> name.endsWith(suffix));
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isFile()) continue;
            JsonObject part = describe(f);
            part.addProperty("name", f.getName());
            list.add(part);
        }
        return list;
    }

    private JsonObject describe(File f) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("size", f.length());
        o.addProperty("hash", sha1(f));
        o.add("urls", urls(f));
        return o;
    }

    /** .patches/name: Diff.diff(old, new), raw-deflated; the name carries both hashes. */
    private synchronized File patch(File old, File apk, String name) throws IOException {
        File patch = new File(releaseDir, ".patches/" + name);
        if (patch.isFile()) return patch;
        patch.getParentFile().mkdirs();
        File tmp = File.createTempFile("patch", ".tmp", patch.getParentFile());
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(tmp), deflater)) {
            Diff.diff(Files.readAllBytes(old.toPath()), Files.readAllBytes(apk.toPath()), out);
        } catch (Exception e) {
            tmp.delete();
            throw new IOException("patch " + old + " -> " + apk, e);
        } finally {
            deflater.end();
        }
        Files.move(tmp.toPath(), patch.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return patch;
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        File root = releaseDir.getCanonicalFile(), f = new File(root, rel).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)
                || f.getName().equals("release.properties")) {
            throw new Refusal(404);
        }
        long size = f.length(), from = 0, to = size - 1;
        int code = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) { // "bytes=a-b" or "bytes=a-"; other forms get the whole file
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                throw new Refusal(416);
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length > 0 ? length : -1);
        try (FileChannel in = FileChannel.open(f.toPath())) {
            WritableByteChannel out = Channels.newChannel(ex.getResponseBody());
            for (long pos = from, n = 1; pos <= to && n > 0; pos += n) {
                n = in.transferTo(pos, to + 1 - pos, out);
            }
        }
    }

    /** [the URL of f], f's path relative to the release folder URL-encoded. */
    private JsonArray urls(File f) {
        JsonArray urls = new JsonArray();
        urls.add(baseUrl() + "files/" + releaseDir.toURI().relativize(f.toURI()).toASCIIString());
        return urls;
    }

    private static String prop(Properties p, String key) {
        return p.getProperty(key, "").trim();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** SHA-1 of the file as 40 lowercase hex digits. */
    private static String sha1(File f) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(f.toPath()),
                MessageDigest.getInstance("SHA-1"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Ends a request with this HTTP status and an empty body. */
    @SuppressWarnings("serial")
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super("HTTP " + code, null, false, false);
            this.code = code;
        }
    }
}
