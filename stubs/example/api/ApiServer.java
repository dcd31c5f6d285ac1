// Stand-in for the app's server, http://api.example, which is not to be had here. It listens on loopback only, on a
// port chosen at start, and answers from its data file (read again on each request) and its audio folder:
//   GET  /v3/api/cms/getRingtoneInfoAndroid?updated_at=T   a zip holding ringtone.php: the categories and ringtones
//        whose updatedAt is after T, and realservertime, the server's time in seconds (the unit of T)
//   GET  /ringtones/<audioFileName>                         that ringtone's audio
//   POST /v3/api/cms/registerToken (form field token)      keeps the device's token in tokens
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves HTTP from the constructor's return until stop; each handler replies through send, which
 * declares no body (length -1) for an empty array. Ringtone info keeps an entry only when its
 * updatedAt string, parsed as a long, exceeds the query's time, so a missing query (0) returns
 * every entry with a positive updatedAt; bad JSON answers 500 with the parser's message. Tokens
 * sit in a copy-on-write list that other threads can read while handlers add.
 */
public class ApiServer {
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final File dataFile;
    private final File audioFolder;
    private final HttpServer server;

    public ApiServer(File dataFile, File audioFolder) throws IOException {
        this.dataFile = dataFile;
        this.audioFolder = audioFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v3/api/cms/getRingtoneInfoAndroid", this::ringtoneInfo);
        server.createContext("/ringtones/", this::audio);
        server.createContext("/v3/api/cms/registerToken", this::registerToken);
        server.start();
        System.out.println("Stand-in server listening at " + url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void ringtoneInfo(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long since = query != null && query.startsWith("updated_at=") ? Long.parseLong(query.substring(11)) : 0;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutput = new ZipOutputStream(zip)) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
            JSONObject answer = new JSONObject();
            answer.put("category_info", changedSince(data.getJSONArray("category_info"), since));
            answer.put("ringtone_info", changedSince(data.getJSONArray("ringtone_info"), since));
            answer.put("realservertime", System.currentTimeMillis() / 1000);
            zipOutput.putNextEntry(new ZipEntry("ringtone.php"));
            zipOutput.write(answer.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage().getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, zip.toByteArray());
    }

    private static JSONArray changedSince(JSONArray entries, long since) throws JSONException {
        JSONArray changed = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (Long.parseLong(entries.getJSONObject(i).getString("updatedAt")) > since) {
                changed.put(entries.getJSONObject(i));
            }
        }
        return changed;
    }

    private void audio(HttpExchange exchange) throws IOException {
        File file = new File(audioFolder, exchange.getRequestURI().getPath().substring("/ringtones/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void registerToken(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream input = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            body.write(buffer, 0, length);
        }
        String form = body.toString("UTF-8");
        if (form.startsWith("token=") && form.length() > 6) {
            tokens.add(URLDecoder.decode(form.substring(6), "UTF-8"));
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
