/*
 * A single shared instance encodes an order's JSON for the purchase, and the result depends only
 * on the JSON's text.
 */
package lib.gngame.com.gnutils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Builds the developer payload of a purchase, which the game's server reads back.
 */
public class PayUtils {

    private static PayUtils instance;

    public static synchronized PayUtils getInstance() {
        if (instance == null) {
            instance = new PayUtils();
        }
        return instance;
    }

    /** The order's JSON as Base64 (no line breaks). */
    public String GBuild(String json, Context context) {
        // Example: the JSON {} (bytes 0x7B 0x7D) encodes to "e30=". NO_WRAP keeps longer results
        // on one line.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
