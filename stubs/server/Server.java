// Stand-in for the app's backend (the /v321 REST service): serves a company's data from a folder, keeps what the app sends.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Server {
    static final DateTimeFormatter WAKTU = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final File dataDir, workDir;
    /** What the app sent: every request line, attendance logs (with "file"), all face samples
     *  (data and uploads), error logs, pushes asked for, shift choices ("idpegawai/yyyyMMdd" ->
     *  "5|7"), gcm ids and last sync times by machine id. Also written to workDir/received.json. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> logAbsen = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> faceSamples = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> errorLogs = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> broadcasts = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> shiftChoices = new ConcurrentHashMap<>();
    public final Map<Integer, String> gcmIds = new ConcurrentHashMap<>();
    public final Map<Integer, String> lastSync = new ConcurrentHashMap<>();

    private final Map<String, JsonArray> data = new HashMap<>();
    private final Map<Integer, File> sampleFiles = new HashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JsonObject conf;
    private int nextId = 1;
    private HttpServer http;
    private ExecutorService pool;

    static final class Token {
        final int idmesin; final boolean refresh; String pair; volatile long expires; volatile boolean removeAccount;
        Token(int idmesin, boolean refresh, long expires) { this.idmesin = idmesin; this.refresh = refresh; this.expires = expires; }
    }

    record Reply(int code, String type, byte[] body) {}

    record Part(String filename, byte[] data) {}

    public static void main(String[] args) throws Exception {
        Server s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 2 ? new File(args[2]) : null);
        System.out.println("server: http://127.0.0.1:" + s.port() + "/v321 data " + s.dataDir + " work " + s.workDir);
    }

    /** port 0 picks a free port; workDir null makes a temporary one. */
    public static Server start(int port, File dataDir, File workDir) throws Exception {
        Server s = new Server(dataDir, workDir != null ? workDir : Files.createTempDirectory("server-work").toFile());
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    Server(File dataDir, File workDir) throws Exception {
        this.dataDir = dataDir;
        this.workDir = workDir;
        new File(workDir, "facesample").mkdirs();
        new File(workDir, "logabsen").mkdirs();
        for (File f : dataDir.listFiles((d, n) -> n.endsWith(".json"))) {
            JsonElement e = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (e.isJsonArray()) data.put(f.getName().replace(".json", ""), e.getAsJsonArray());
            else conf = e.getAsJsonObject();
        }
        for (JsonObject o : rows("facesample")) {
            File f = new File(dataDir, "facesample/" + getString(o, "filename"));
            nextId = Math.max(nextId, getInt(o, "id") + 1);
            sampleFiles.put(getInt(o, "id"), f);
            faceSamples.add(sample(getInt(o, "id"), getInt(o, "idpegawai"), getString(o, "filename"), md5(Files.readAllBytes(f.toPath())), getString(o, "inserted")));
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Expires every access token issued so far. */
    public void expireTokens() { for (Token t : tokens.values()) if (!t.refresh) t.expires = 0; }

    /** Every token issued so far is told removeaccount "yes" at mesin/isvalid; later ones are not. */
    public void removeAccount() { for (Token t : tokens.values()) t.removeAccount = true; }

    /** A newer app version is out: etc/versi answers adaupdate "y" to older versions. */
    public synchronized void release(String versi) { conf.addProperty("versiterbaru", versi); }

    void handle(HttpExchange ex) {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            requests.add(m + " " + ex.getRequestURI());
            synchronized (this) {
                r = path.startsWith("/v321/") ? route(m, path.substring(6).split("/"), ex, body) : error(404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            out.write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Reply route(String m, String[] p, HttpExchange ex, byte[] body) throws Exception {
        String r = String.join("/", p);
        if (m.equals("POST") && r.equals("etc/checktimediff")) return timeDiff(json(body));
        if (m.equals("GET") && r.startsWith("etc/versi/datacapture/") && p.length == 4) return versi(p[3]);
        if (m.equals("POST") && r.equals("auth/mesin/attach/64")) return attach(json(body));
        if (m.equals("POST") && r.equals("auth/mesin/refresh")) return refresh(json(body));
        if (m.equals("PATCH") && r.equals("etc/mesin/register_using_employee/64")) return register(json(body));
        if (m.equals("GET") && r.startsWith("troubleshooting/grantaccesskey/") && p.length == 4)
            return accessKey(p[2]).equalsIgnoreCase(p[3]) ? ok(new JsonObject()) : error(200, "kode akses salah");
        if (m.equals("POST") && r.startsWith("troubleshooting/errorlog/") && p.length == 5) return errorLog(p, json(body));

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Token t = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (t == null || t.refresh) return error(401, "token tidak dikenal");
        if (t.expires < System.currentTimeMillis()) return error(410, "token kedaluwarsa");
        JsonObject mesin = byId(rows("mesin"), t.idmesin);
        int co = getInt(mesin, "idperusahaan");

        switch (m + " " + r) {
            case "GET mesin": return list(List.of(mesin));
            case "GET mesin/isvalid": { JsonObject o = new JsonObject(); o.addProperty("removeaccount", t.removeAccount ? "yes" : "no"); return ok(o); }
            case "GET cmd/extra": { JsonObject o = new JsonObject(); o.add("extra", conf.get("extra")); return ok(o); }
            case "GET cmd/lastsync": lastSync.put(t.idmesin, LocalDateTime.now().format(SHOWN)); save(); return ok(new JsonObject());
            case "GET pengaturan": return list(company("pengaturan", co));
            case "GET pengaturanserver": return list(company("pengaturanserver", co));
            case "GET alasanmasukkeluar": return list(company("alasanmasukkeluar", co));
            case "GET slideshow": return list(company("slideshow", co));
            case "GET slideshowwaktu": return list(company("slideshowwaktu", co));
            case "GET lokasi/mesin": return list(lokasi(mesin));
            case "GET lokasipoligon/mesin": return list(filter(rows("lokasipoligon"), "idlokasi", ids(lokasi(mesin))));
            case "GET pegawai/frommesin": return list(pegawai(mesin));
            case "GET pegawailokasi/frommesin": return list(pegawaiLokasi(mesin));
            case "GET facesample": return list(filter(faceSamples, "idpegawai", ids(pegawai(mesin))));
            case "PUT facesample": return zip(mesin, body);
            case "POST logabsen/frommesin": return insertLog(mesin, parts(ex, body));
            case "POST gcm/sync": { JsonObject o = json(body); o.addProperty("idmesin", t.idmesin); broadcasts.add(o); save(); return ok(new JsonObject()); }
            case "PUT auth/mesin": { gcmIds.put(t.idmesin, getString(json(body), "gcmid")); save(); JsonObject o = new JsonObject(); o.addProperty("idperusahaan", co); return ok(o); }
            case "GET auth/mesin/logout": tokens.remove(t.pair); tokens.values().remove(t); return ok(new JsonObject());
            case "GET perusahaan/logo/datacapture_app": return file(new File(dataDir, getString(byKey(rows("perusahaan"), "idperusahaan", co), "logo")), "image/png");
            case "GET slideshowimage": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject o : company("slideshowimage", co)) l.add(slide(o));
                return list(l);
            }
        }
        if (m.equals("GET") && p[0].equals("mesin") && p.length == 4 && p[1].equals("renew")) return error(403, "pembaruan lisensi ditolak");
        if (p[0].equals("facesample") && p.length == 2) {
            int id = Integer.parseInt(p[1]);
            if (m.equals("POST")) return insertSample(mesin, id, parts(ex, body));
            JsonObject fs = byId(filter(faceSamples, "idpegawai", ids(pegawai(mesin))), id);
            if (fs == null) return error(404, "sampel tidak ditemukan");
            if (m.equals("GET")) return file(sampleFiles.get(id), "application/octet-stream");
            if (m.equals("DELETE")) { faceSamples.remove(fs); sampleFiles.remove(id); save(); return ok(new JsonObject()); }
        }
        if (m.equals("GET") && r.startsWith("slideshowimage/slide/") && p.length == 3) {
            JsonObject o = byId(company("slideshowimage", co), Integer.parseInt(p[2]));
            return o == null ? error(404, "slide tidak ditemukan") : new Reply(200, "application/octet-stream", slideBytes(o));
        }
        if (m.equals("GET") && p[0].equals("pegawai") && p.length == 3 && p[1].equals("voice")) {
            JsonObject o = byId(pegawai(mesin), Integer.parseInt(p[2]));
            return o == null || getString(o, "voice").isEmpty() ? error(404, "suara tidak ada") : file(new File(dataDir, "voice/" + getString(o, "voice")), "audio/wav");
        }
        if (m.equals("GET") && p[0].equals("pegawai") && p.length >= 4 && p[1].equals("foto") && Integer.parseInt(p[2]) == co)
            return photo(mesin, Integer.parseInt(p[3]));
        if (m.equals("GET") && p[0].equals("logabsen") && p.length >= 3 && Integer.parseInt(p[2]) == co) {
            JsonObject o = byId(logAbsen, Integer.parseInt(p[1]));
            return o == null || getInt(byId(rows("mesin"), getInt(o, "idmesin")), "idperusahaan") != co ? error(404, "log tidak ditemukan")
                    : new Reply(200, "image/jpeg", aes(Cipher.DECRYPT_MODE, Files.readAllBytes(new File(getString(o, "file")).toPath())));
        }
        if (m.equals("GET") && p[0].equals("dashboard-mesin") && p.length == 3) return dashboard(mesin, p[1], p[2]);
        if (m.equals("POST") && r.startsWith("jadwalshift/frommesin/") && p.length == 4) return saveShift(mesin, p[2], p[3], json(body));
        return error(404, "not found");
    }

    // ---- authentication

    Reply attach(JsonObject req) {
        for (JsonObject k : rows("kredensial"))
            if (k.has("idmesin") && getString(k, "username").equals(getString(req, "username")) && getString(k, "password").equals(getString(req, "password"))) {
                JsonObject o = issue(getInt(k, "idmesin"));
                o.addProperty("username", getString(k, "username"));
                o.addProperty("idmesin", getInt(k, "idmesin"));
                o.addProperty("idperusahaan", getInt(byId(rows("mesin"), getInt(k, "idmesin")), "idperusahaan"));
                return ok(o);
            }
        return error(403, "username atau password salah");
    }

    /**
     * PATCH etc/mesin/register_using_employee/64 {"username", "password", "nama"}: an employee's login
     * (a kredensial row with idpegawai) registers a new machine of the employee's company named nama,
     * with settings copied from the company's first machine and a login made here. Answers like
     * attach, plus the machine's new "password".
     */
    Reply register(JsonObject req) {
        for (JsonObject k : rows("kredensial"))
            if (k.has("idpegawai") && getString(k, "username").equals(getString(req, "username")) && getString(k, "password").equals(getString(req, "password"))) {
                if (getString(req, "nama").isEmpty()) return error(400, "nama mesin kosong");
                int co = getInt(byId(rows("pegawai"), getInt(k, "idpegawai")), "idperusahaan"), id = 1;
                for (JsonObject o : rows("mesin")) id = Math.max(id, getInt(o, "id") + 1);
                JsonObject mesin = company("mesin", co).get(0).deepCopy(), login = new JsonObject();
                mesin.addProperty("id", id);
                mesin.addProperty("nama", getString(req, "nama"));
                data.get("mesin").add(mesin);
                login.addProperty("idmesin", id);
                login.addProperty("username", "mesin-" + id);
                login.addProperty("password", newToken().substring(0, 12));
                data.get("kredensial").add(login);
                JsonObject o = issue(id);
                for (String f : List.of("username", "password", "idmesin")) o.add(f, login.get(f));
                o.addProperty("idperusahaan", co);
                return ok(o);
            }
        return error(403, "username atau password pegawai salah");
    }

    /** As the company's admin would: replaces a data table with a JSON array, or sets "field=value" in each of its rows. */
    public synchronized void put(String name, String change) {
        if (change.startsWith("[")) data.put(name, new JsonParser().parse(change).getAsJsonArray());
        else for (JsonObject o : rows(name)) o.addProperty(change.split("=", 2)[0], change.split("=", 2)[1]);
    }

    Reply refresh(JsonObject req) {
        Token t = tokens.get(getString(req, "refreshtoken"));
        if (t == null || !t.refresh) return error(401, "refresh token tidak dikenal");
        if (t.expires < System.currentTimeMillis()) return error(410, "refresh token kedaluwarsa");
        if (tokens.containsKey(t.pair)) tokens.get(t.pair).expires = 0;
        tokens.remove(getString(req, "refreshtoken"));
        return ok(issue(t.idmesin));
    }

    JsonObject issue(int idmesin) {
        String a = newToken(), rf = newToken();
        long ttl = conf.has("tokenttl") ? conf.get("tokenttl").getAsLong() : 3600;
        Token at = new Token(idmesin, false, System.currentTimeMillis() + ttl * 1000), rt = new Token(idmesin, true, Long.MAX_VALUE);
        at.pair = rf;
        rt.pair = a;
        tokens.put(a, at);
        tokens.put(rf, rt);
        JsonObject o = new JsonObject();
        o.addProperty("accesstoken", a);
        o.addProperty("refreshtoken", rf);
        return o;
    }

    String newToken() { return String.format("%032x", new BigInteger(1, random.generateSeed(16))); }

    String accessKey(String idperusahaan) throws Exception {
        JsonObject co = byKey(rows("perusahaan"), "idperusahaan", Integer.parseInt(idperusahaan));
        return co == null ? "-" : md5((getString(conf, "salt") + getString(co, "kodeakses")).getBytes(StandardCharsets.UTF_8));
    }

    Reply errorLog(String[] p, JsonObject o) throws Exception {
        if (!accessKey(p[2]).equalsIgnoreCase(p[4])) return error(403, "kode akses salah");
        o.addProperty("idperusahaan", Integer.parseInt(p[2]));
        o.addProperty("idmesin", Integer.parseInt(p[3]));
        errorLogs.add(o);
        save();
        return ok(new JsonObject());
    }

    // ---- what a machine sees

    List<JsonObject> company(String name, int co) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : rows(name)) if (!o.has("idperusahaan") || getInt(o, "idperusahaan") == co) l.add(o);
        return l;
    }

    List<JsonObject> lokasi(JsonObject mesin) { return filter(rows("lokasi"), "idmesin", Set.of(getInt(mesin, "id"))); }

    List<JsonObject> pegawaiLokasi(JsonObject mesin) {
        Set<Integer> pg = ids(company("pegawai", getInt(mesin, "idperusahaan")));
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : filter(rows("pegawailokasi"), "idlokasi", ids(lokasi(mesin)))) if (pg.contains(getInt(o, "idpegawai"))) l.add(o);
        return l;
    }

    /** The company's employees with a location at this machine, with the MD5 of their voice file. */
    List<JsonObject> pegawai(JsonObject mesin) throws Exception {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : filter(company("pegawai", getInt(mesin, "idperusahaan")), "id", new HashSet<>(values(pegawaiLokasi(mesin), "idpegawai")))) {
            o = o.deepCopy();
            o.addProperty("checksum_voice", getString(o, "voice").isEmpty() ? "" : md5(Files.readAllBytes(new File(dataDir, "voice/" + getString(o, "voice")).toPath())));
            l.add(o);
        }
        return l;
    }

    JsonObject slide(JsonObject o) throws Exception {
        JsonObject r = new JsonObject();
        r.addProperty("id", getInt(o, "id"));
        r.addProperty("filename", getString(o, "filename"));
        r.addProperty("checksum", md5(slideBytes(o)));
        return r;
    }

    byte[] slideBytes(JsonObject o) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, Files.readAllBytes(new File(dataDir, "slideshow/" + getString(o, "filename")).toPath()));
    }

    /** The employee's newest face sample, decrypted. */
    Reply photo(JsonObject mesin, int idpegawai) throws Exception {
        JsonObject last = null;
        for (JsonObject o : filter(faceSamples, "idpegawai", ids(pegawai(mesin)))) if (getInt(o, "idpegawai") == idpegawai) last = o;
        return last == null ? error(404, "foto tidak ada")
                : new Reply(200, "image/jpeg", aes(Cipher.DECRYPT_MODE, Files.readAllBytes(sampleFiles.get(getInt(last, "id")).toPath())));
    }

    Reply zip(JsonObject mesin, byte[] body) throws Exception {
        List<JsonObject> mine = filter(faceSamples, "idpegawai", ids(pegawai(mesin)));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (JsonElement id : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = byId(mine, id.getAsInt());
                if (o == null) continue;
                z.putNextEntry(new ZipEntry(getString(o, "filename")));
                z.write(Files.readAllBytes(sampleFiles.get(id.getAsInt()).toPath()));
                z.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bo.toByteArray());
    }

    // ---- what a machine sends

    Reply insertSample(JsonObject mesin, int idpegawai, Map<String, Object> f) throws Exception {
        if (!ids(pegawai(mesin)).contains(idpegawai)) return error(200, "pegawai tidak terdaftar di mesin ini");
        if (!(f.get("facesample") instanceof Part part) || !md5(part.data).equalsIgnoreCase(String.valueOf(f.get("checksum"))))
            return error(200, "checksum tidak sesuai");
        int id = nextId++;
        String name = new File(part.filename).getName();
        File file = new File(workDir, "facesample/" + id + "-" + name);
        Files.write(file.toPath(), part.data);
        JsonObject o = sample(id, idpegawai, name, md5(part.data), LocalDateTime.now().format(SHOWN));
        sampleFiles.put(id, file);
        faceSamples.add(o);
        save();
        JsonObject r = new JsonObject();
        r.addProperty("idfacesample", id);
        r.addProperty("inserted", getString(o, "inserted"));
        return ok(r);
    }

    Reply insertLog(JsonObject mesin, Map<String, Object> f) throws Exception {
        JsonObject o = new JsonObject();
        for (String k : List.of("waktu", "idpegawai", "masukkeluar", "idalasanmasukkeluar", "lat", "lon", "status", "konfirmasi", "checksum"))
            if (f.get(k) instanceof String v) o.addProperty(k, v); else return error(200, "field " + k + " tidak ada");
        if (!(f.get("facelogabsen") instanceof Part part) || !md5(part.data).equalsIgnoreCase(getString(o, "checksum")))
            return error(200, "checksum tidak sesuai");
        if (!ids(pegawai(mesin)).contains(Integer.parseInt(getString(o, "idpegawai")))) return error(200, "pegawai tidak terdaftar di mesin ini");
        if (!getString(o, "masukkeluar").matches("[mk]") || waktu(getString(o, "waktu")) == null) return error(200, "data tidak valid");
        int id = logAbsen.size() + 1;
        File file = new File(workDir, "logabsen/" + id + "-" + new File(part.filename).getName());
        Files.write(file.toPath(), part.data);
        o.addProperty("id", id);
        o.addProperty("idmesin", getInt(mesin, "id"));
        o.addProperty("file", file.getPath());
        logAbsen.add(o);
        save();
        return ok(new JsonObject());
    }

    Reply saveShift(JsonObject mesin, String idpegawai, String tgl, JsonObject req) throws Exception {
        JsonObject pg = idpegawai.matches("\\d+") ? byId(pegawai(mesin), Integer.parseInt(idpegawai)) : null;
        if (pg == null || !tgl.matches("\\d{8}")) return error(200, "pegawai atau tanggal tidak valid");
        JsonObject jk = byId(company("jamkerja", getInt(mesin, "idperusahaan")), getInt(pg, "idjamkerja"));
        Set<String> known = new HashSet<>(List.of("", "0"));
        if (jk != null && jk.has("shift")) for (JsonElement e : jk.getAsJsonArray("shift")) known.add(getString(e.getAsJsonObject(), "id"));
        String v = getString(req, "idjamkerjashift");
        for (String id : v.split("\\|")) if (!known.contains(id)) return error(200, "shift " + id + " tidak ada");
        shiftChoices.put(idpegawai + "/" + tgl, v);
        save();
        return ok(new JsonObject());
    }

    Reply dashboard(JsonObject mesin, String tgl, String idpegawai) throws Exception {
        JsonObject pg = idpegawai.matches("\\d+") ? byId(pegawai(mesin), Integer.parseInt(idpegawai)) : null;
        if (pg == null || !tgl.matches("\\d{8}")) return error(403, "pegawai atau tanggal tidak valid");
        int co = getInt(mesin, "idperusahaan");
        LocalDate d = LocalDate.parse(tgl, DateTimeFormatter.BASIC_ISO_DATE);
        JsonObject jk = byId(company("jamkerja", co), getInt(pg, "idjamkerja"));
        if (jk == null) jk = new JsonObject();
        boolean shift = getString(jk, "jenis").equals("shift");
        String libur = "";
        for (JsonObject h : company("harilibur", co)) if (digits(getString(h, "tanggal")).equals(tgl)) libur = getString(h, "nama");

        List<String> chosen = Arrays.asList(shiftChoices.getOrDefault(idpegawai + "/" + tgl, "").split("\\|"));
        JsonArray shifts = new JsonArray();
        String start = null, end = null;
        if (jk.has("shift")) for (JsonElement e : jk.getAsJsonArray("shift")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            boolean on = chosen.contains(getString(s, "id"));
            s.addProperty("terjadwal", on ? "y" : "t");
            if (on && start == null) start = getString(s, "jammasuk");
            if (on) end = getString(s, "jampulang");
            shifts.add(s);
        }
        if (!shift) {
            start = getString(jk, "jammasuk");
            end = getString(jk, "jampulang");
        }
        boolean scheduled = shift ? start != null : libur.isEmpty() && getString(jk, "harikerja").contains(String.valueOf(d.getDayOfWeek().getValue()));

        JsonArray logs = new JsonArray();
        LocalDateTime in = null, out = null;
        for (JsonObject o : logAbsen) {
            LocalDateTime w = waktu(getString(o, "waktu"));
            if (!getString(o, "idpegawai").equals(idpegawai) || !w.toLocalDate().equals(d)) continue;
            if (getString(o, "masukkeluar").equals("m") && (in == null || w.isBefore(in))) in = w;
            if (getString(o, "masukkeluar").equals("k") && (out == null || w.isAfter(out))) out = w;
            JsonObject l = new JsonObject();
            l.addProperty("id", getInt(o, "id"));
            l.addProperty("waktu", w.format(SHOWN));
            l.addProperty("idpegawai", idpegawai);
            l.addProperty("mesin", getString(byId(rows("mesin"), getInt(o, "idmesin")), "nama"));
            l.addProperty("masukkeluar", getString(o, "masukkeluar"));
            l.addProperty("alasanmasukkeluar", getString(byId(company("alasanmasukkeluar", co), Integer.parseInt(getString(o, "idalasanmasukkeluar"))), "alasan"));
            l.addProperty("lat", Double.parseDouble(getString(o, "lat")));
            l.addProperty("lon", Double.parseDouble(getString(o, "lon")));
            l.addProperty("status", getString(o, "status"));
            l.addProperty("konfirmasi", getString(o, "konfirmasi"));
            logs.add(l);
        }
        JsonArray ijin = new JsonArray();
        for (JsonObject o : rows("ijintidakmasuk"))
            if (getString(o, "idpegawai").equals(idpegawai) && digits(getString(o, "tanggal")).equals(tgl)) ijin.add(o);

        long late = 0, early = 0, work = 0, over = 0;
        if (scheduled && start != null && !start.isEmpty()) {
            LocalDateTime s0 = d.atTime(LocalTime.parse(start)), e0 = d.atTime(LocalTime.parse(end));
            if (!e0.isAfter(s0)) e0 = e0.plusDays(1);
            if (in != null) late = Math.max(0, Duration.between(s0, in).getSeconds());
            if (out != null) early = Math.max(0, Duration.between(out, e0).getSeconds());
            if (out != null) over = Math.max(0, Duration.between(e0, out).getSeconds());
        }
        if (in != null && out != null) work = Math.max(0, Duration.between(in, out).getSeconds());
        JsonObject ij = ijin.size() > 0 ? ijin.get(0).getAsJsonObject() : new JsonObject();
        JsonObject rk = new JsonObject();
        rk.addProperty("id", tgl + idpegawai);
        rk.addProperty("jenisjamkerja", getString(jk, "jenis"));
        rk.addProperty("jamkerja", getString(jk, "nama"));
        rk.addProperty("jadwalmasukkerja", scheduled ? "y" : "t");
        rk.addProperty("harilibur", libur);
        rk.addProperty("masukkerja", in != null || out != null ? "y" : "t");
        rk.addProperty("idalasantidakmasuk", getString(ij, "idalasan"));
        rk.addProperty("alasantidakmasuk", getString(ij, "alasan"));
        rk.addProperty("waktumasuk", in == null ? null : in.format(SHOWN));
        rk.addProperty("waktukeluar", out == null ? null : out.format(SHOWN));
        rk.addProperty("terlambat", String.valueOf(late));
        rk.addProperty("pulangawal", String.valueOf(early));
        rk.addProperty("lamakerja", String.valueOf(work));
        rk.addProperty("lamalembur", String.valueOf(over));
        JsonObject p = new JsonObject();
        p.addProperty("id", getString(pg, "id"));
        p.addProperty("nama", getString(pg, "nama"));
        p.addProperty("pin", getString(pg, "pin"));
        p.addProperty("atribut", getString(pg, "atribut"));
        p.addProperty("jenisjamkerja", getString(jk, "jenis"));
        JsonObject o = new JsonObject();
        o.add("pegawai", p);
        JsonArray ra = new JsonArray();
        ra.add(rk);
        o.add("rekapabsen", ra);
        o.add("ijintidakmasuk", ijin);
        o.add("jadwalshift", shifts);
        o.add("logabsen", logs);
        return ok(o);
    }

    Reply timeDiff(JsonObject req) {
        try {
            String u = getString(req, "local_utc").trim().replaceFirst("^(?i)(utc|gmt)", "");
            ZoneOffset off = ZoneOffset.of(u.matches("\\d.*") ? "+" + u : u);
            JsonObject o = new JsonObject();
            o.addProperty("diff", waktu(getString(req, "local_time")).toEpochSecond(off) - Instant.now().getEpochSecond());
            return ok(o);
        } catch (Exception e) {
            return error(400, "local_utc atau local_time tidak valid");
        }
    }

    Reply versi(String v) {
        String latest = getString(conf, "versiterbaru");
        JsonObject o = new JsonObject();
        o.addProperty("adaupdate", !latest.isEmpty() && compare(latest, v) > 0 ? "y" : "t");
        o.addProperty("versi", latest);
        return ok(o);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int c = Integer.compare(k < x.length ? Integer.parseInt(digits("0" + x[k])) : 0, k < y.length ? Integer.parseInt(digits("0" + y[k])) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ---- helpers

    List<JsonObject> rows(String name) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data.getOrDefault(name, new JsonArray())) l.add(e.getAsJsonObject());
        return l;
    }

    static List<JsonObject> filter(List<JsonObject> l, String key, Set<Integer> keep) {
        List<JsonObject> r = new ArrayList<>();
        synchronized (l) { for (JsonObject o : l) if (keep.contains(getInt(o, key))) r.add(o); }
        return r;
    }

    static List<Integer> values(List<JsonObject> l, String key) {
        List<Integer> r = new ArrayList<>();
        for (JsonObject o : l) r.add(getInt(o, key));
        return r;
    }

    static Set<Integer> ids(List<JsonObject> l) { return new HashSet<>(values(l, "id")); }

    static JsonObject byId(List<JsonObject> l, int id) { return byKey(l, "id", id); }

    static JsonObject byKey(List<JsonObject> l, String key, int v) {
        synchronized (l) { for (JsonObject o : l) if (getInt(o, key) == v) return o; }
        return null;
    }

    static int getInt(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt(); }

    static String getString(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }

    static String digits(String v) { return v.replaceAll("[^0-9]", ""); }

    /** "yyyyMMddHHmmss" or any layout with the same digits in that order; null if unreadable. */
    static LocalDateTime waktu(String v) {
        try { return LocalDateTime.parse(digits(v).substring(0, 14), WAKTU); } catch (Exception e) { return null; }
    }

    static JsonObject sample(int id, int idpegawai, String filename, String checksum, String inserted) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("idpegawai", idpegawai);
        o.addProperty("filename", filename);
        o.addProperty("checksum", checksum);
        o.addProperty("inserted", inserted);
        return o;
    }

    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    byte[] aes(int mode, byte[] in) throws Exception {
        JsonObject x = conf.getAsJsonObject("extra");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(getString(x, "key").getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(getString(x, "iv").getBytes(StandardCharsets.UTF_8)));
        return c.doFinal(in);
    }

    static JsonObject json(byte[] body) {
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** multipart/form-data: text fields as String, files as Part. */
    static Map<String, Object> parts(HttpExchange ex, byte[] body) {
        Map<String, Object> r = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!bm.find()) return r;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) + delim.length - 2;
        while (pos >= delim.length - 2 && pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int h = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delim, h + 4);
            if (h < 0 || end < 0) break;
            String head = new String(body, pos, h - pos, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, h + 4, end);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (n.find()) r.put(n.group(1), f.find() ? new Part(f.group(1), content) : new String(content, StandardCharsets.UTF_8));
            pos = end + delim.length;
        }
        return r;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int k = Math.max(from, 0); k <= a.length - b.length; k++) {
            for (int j = 0; j < b.length; j++) if (a[k + j] != b[j]) continue outer;
            return k;
        }
        return -1;
    }

    static Reply ok(JsonObject o) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "OK");
        for (Map.Entry<String, JsonElement> e : o.entrySet()) r.add(e.getKey(), e.getValue());
        return new Reply(200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply list(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        JsonObject o = new JsonObject();
        o.add("data", a);
        return ok(o);
    }

    static Reply error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("errormsg", msg);
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply file(File f, String type) throws Exception {
        return f.isFile() ? new Reply(200, type, Files.readAllBytes(f.toPath())) : error(404, "berkas tidak ada");
    }

    /** Writes what was received to workDir/received.json. */
    void save() throws Exception {
        Map<String, Object> o = new java.util.LinkedHashMap<>();
        o.put("logabsen", logAbsen);
        o.put("facesample", faceSamples);
        o.put("errorlog", errorLogs);
        o.put("broadcast", broadcasts);
        o.put("jadwalshift", shiftChoices);
        o.put("gcmid", gcmIds);
        o.put("lastsync", lastSync);
        Files.write(new File(workDir, "received.json").toPath(), new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
    }
}
