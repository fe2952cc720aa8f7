/*
 * Turns a Vimeo page address into a map from quality to file address. fetchVideos hands the work
 * to one background thread, so requests run one at a time in call order, and posts the result or
 * the exception to the main thread. fetchFiles takes the numeric id from the address, puts it into
 * the configuration address, reads the whole reply as UTF-8 and walks request.files.progressive.
 */
package vimeo;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches a Vimeo video's player configuration and reports its progressive files. */
public class VimeoClient {
    /** The system property that points the configuration address elsewhere; %s stands for the video's id. */
    public static final String CONFIG_URL_PROPERTY = "vimeo.config.url";
    private static final String CONFIG_URL = "https://player.vimeo.com/video/%s/config";
    /**
     * Example: vimeo.com/123456 and player.vimeo.com/video/123456 both give 123456; the optional
     * group lets path segments come before the digits.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("vimeo\\.com/(?:[^?#]*/)?(\\d+)");

    private static VimeoClient instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized VimeoClient getInstance() {
        if (instance == null) {
            instance = new VimeoClient();
        }
        return instance;
    }

    /**
     * Reports the files of the video at videoUrl on the main thread; referer, when not null, is sent as
     * the Referer header, which videos embedded only on other sites ask for.
     */
    public void fetchVideos(final String videoUrl, final String referer, final VimeoCallback callback) {
        // Created on the caller's thread but bound to the main looper, so callbacks land on the
        // main thread whichever thread calls fetchVideos.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final VimeoResult result = new VimeoResult(fetchFiles(videoUrl, referer));
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    private Map<String, String> fetchFiles(String videoUrl, String referer) throws Exception {
        Matcher matcher = VIDEO_ID.matcher(videoUrl);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No video id in " + videoUrl);
        }
        // A set property must hold one %s, which String.format replaces with the id, as the
        // default does.
        String configUrl = String.format(System.getProperty(CONFIG_URL_PROPERTY, CONFIG_URL), matcher.group(1));
        HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        // Any status but 200 is an error, and the body is not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + configUrl);
        }
        JSONArray progressive = new JSONObject(read(connection.getInputStream()))
                .getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
        // LinkedHashMap keeps the reply's order; a repeated quality keeps its first position but
        // takes the later address.
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 0; i < progressive.length(); i++) {
            JSONObject file = progressive.getJSONObject(i);
            files.put(file.getString("quality"), file.getString("url"));
        }
        return files;
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
