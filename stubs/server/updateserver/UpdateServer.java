/*
 * Stand-in for the manual update server, which can't be reached from here: a small working
 * replacement on a loopback port. It serves a folder of manual zips named as the app names its data,
 * manual_<model>_<channel>_<operator>_<lang>_<version>.zip, and answers the app's update request
 * with the JSON that UserbookUpdateManager.parse reads, computed from that folder:
 * -1 for a wrong token or when no manual fits, 0 when the asked version is the newest, 1 with a
 * bsdiff patch (made on request) when the folder holds the asked version's zip, else 2.
 */
package updateserver;

import com.miui.userbook.util.LocalUrlUtil;
import com.miui.userbook.util.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;

public class UpdateServer {
    private final File mFolder;
    private final String mApiKey;
    private final HttpServer mServer;
    private final Map<String, Map<String, String>> mTables = new HashMap<String, Map<String, String>>();

    public UpdateServer(File folder) throws Exception {
        mFolder = folder;
        // the key and the id tables that the app signs and sends with, the tables turned back into
        // the names' parts
        Field key = LocalUrlUtil.class.getDeclaredField("API_KEY");
        key.setAccessible(true);
        mApiKey = (String) key.get(null);
        LocalUrlUtil util = new LocalUrlUtil(null);
        String[][] tables = {{"model", "mModel"}, {"channel", "mChannel"}, {"operator", "mOperator"}, {"lang", "mLang"}};
        for (String[] table : tables) {
            Field field = LocalUrlUtil.class.getDeclaredField(table[1]);
            field.setAccessible(true);
            Map<String, String> byId = new HashMap<String, String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) field.get(util)).entrySet()) {
                byId.put(e.getValue().toString(), e.getKey().toString().toLowerCase());
            }
            mTables.put(table[0], byId);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api.php", this::answer);
        mServer.createContext("/files/", this::sendZip);
        mServer.createContext("/patch/", this::sendPatch);
        mServer.start();
    }

    /** The address that the app's request starts with. */
    public String getRequestUrl() {
        return base() + "/api.php?mod=manual";
    }

    public void stop() {
        mServer.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String token = params.remove("token");
        params.remove("mod");
        StringBuilder values = new StringBuilder();
        for (String value : params.values()) {
            values.append(value);
        }
        String upgrade = "-1", lastver = "", otaurl = "", fullurl = "", md5 = "";
        String prefix = prefix(params);
        String asked = params.get("version");
        Long newest = prefix == null || !MD5Util.MD5_32(values + mApiKey).equals(token) ? null : newestVersion(prefix);
        if (newest != null && asked != null) {
            String newestZip = prefix + newest + ".zip";
            lastver = String.valueOf(newest);
            fullurl = base() + "/files/" + newestZip;
            md5 = MD5Util.MD5_32(new File(mFolder, newestZip));
            if (lastver.equals(asked)) {
                upgrade = "0";
            } else if (new File(mFolder, prefix + asked + ".zip").isFile()) {
                upgrade = "1";
                otaurl = base() + "/patch/" + prefix + asked + "/" + prefix + newest + ".patch";
            } else {
                upgrade = "2";
            }
        }
        System.out.println("update server: version " + asked + " asked, answered " + upgrade
                + (newest == null ? "" : " (newest " + newest + ")"));
        JSONObject json = new JSONObject();
        try {
            json.put("upgrade", upgrade).put("lastver", lastver).put("otaurl", otaurl)
                    .put("fullurl", fullurl).put("md5", md5);
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** manual_<model>_<channel>_<operator>_<lang>_, or null when an id is unknown. */
    private String prefix(Map<String, String> params) {
        StringBuilder prefix = new StringBuilder("manual_");
        for (String key : new String[] {"model", "channel", "operator", "lang"}) {
            String name = mTables.get(key).get(params.get(key));
            if (name == null) {
                return null;
            }
            prefix.append(name).append('_');
        }
        return prefix.toString();
    }

    private Long newestVersion(String prefix) {
        Long newest = null;
        String[] names = mFolder.list();
        for (String name : names == null ? new String[0] : names) {
            String version = name.startsWith(prefix) && name.endsWith(".zip")
                    ? name.substring(prefix.length(), name.length() - ".zip".length()) : "";
            if (version.matches("\\d+") && (newest == null || Long.parseLong(version) > newest)) {
                newest = Long.parseLong(version);
            }
        }
        return newest;
    }

    private void sendZip(HttpExchange exchange) throws IOException {
        File zip = served(exchange.getRequestURI().getPath().substring("/files/".length()));
        send(exchange, zip == null ? null : Files.readAllBytes(zip.toPath()));
    }

    /** /patch/<old name>/<new name>.patch: a bsdiff patch from the old zip to the new one. */
    private void sendPatch(HttpExchange exchange) throws IOException {
        String[] names = exchange.getRequestURI().getPath().substring("/patch/".length()).split("/");
        File oldZip = names.length == 2 ? served(names[0] + ".zip") : null;
        File newZip = names.length == 2 ? served(names[1].replaceFirst("\\.patch$", ".zip")) : null;
        byte[] patch = null;
        if (oldZip != null && newZip != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                Diff.diff(Files.readAllBytes(oldZip.toPath()), Files.readAllBytes(newZip.toPath()), out);
            } catch (Exception e) {
                throw new IOException(e);
            }
            patch = out.toByteArray();
        }
        send(exchange, patch);
    }

    /** A zip of the folder itself, or null: no name reaches outside it. */
    private File served(String name) {
        File file = new File(mFolder, name);
        return name.endsWith(".zip") && !name.contains("/") && !name.startsWith(".") && file.isFile() ? file : null;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
