package com.selratra.moonwallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.gallery.AdCounter;
import app.gallery.Preferences;
import app.gallery.ResponseCache;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the process-wide state the app keeps, waiting, and the stand-in. */
final class Harness {
    static final String API = "http://api.example/10K_Moon_Wall/";

    static void resetProcessState() {
        ResponseCache.response = "";
        ResponseCache.popularResponse = "";
        ResponseCache.randomResponse = "";
        Preferences.editorsChoiceJson = "";
        Preferences.favoritesJson = "";
        AdCounter.sessionCount = AdCounter.likeCount = AdCounter.saveCount = AdCounter.threshold = 0;
        // Glide stays up, as screens of earlier tests may still finish loads through it; its
        // caches are emptied so that every test loads from the stand-in
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        glide.clearMemory();
        Thread clearDisk = new Thread(glide::clearDiskCache);
        clearDisk.start();
        try {
            clearDisk.join();
            // FileProvider keeps the roots it resolved for the first test's data folder
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the app's loads finish on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> ids(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).getString("id"));
        return ids;
    }
}
