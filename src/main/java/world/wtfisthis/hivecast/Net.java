package world.wtfisthis.hivecast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** JSON over HTTP to the chat relay. */
final class Net {
    private Net() {}

    /**
     * POSTs body as JSON, with a bearer token when one is given, and returns the reply's JSON
     * object. A status of 400 or more throws, with the reply's "error" text or "HTTP <code>".
     */
    static JSONObject post(String url, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("content-type", "application/json");
        if (token != null) c.setRequestProperty("authorization", "Bearer " + token);
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line; while ((line = br.readLine()) != null) sb.append(line);
            }
        }
        String text = sb.toString();
        if (code >= 400) {
            String error = "";
            try { error = new JSONObject(text).optString("error", ""); } catch (Exception ignored) {}
            throw new Exception(error.isEmpty() ? "HTTP " + code : error);
        }
        return new JSONObject(text);
    }
}
