/*
 * Static helpers shared across the app: URL resolution and query parsing (with parameters read
 * from the fragment when a '#' is present), dotted-path lookups into maps, dp and colour
 * conversions, device and signed-in user queries backed by BaseApp and Environment, JSON
 * construction helpers, and decoding of downloaded bodies into response.value. The device helpers
 * reach the system through the application object from BaseApp.getInstance, and the user helpers
 * read the login's persisted entries under one Environment key prefix. Response decoding picks its
 * branch by content type and, for images, builds a Drawable whose fill mode comes from the request
 * params.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Static helpers: URLs and their parameters, dotted-path lookups, sizes and colours, JSON, the
 * signed-in user, and decoding of downloaded bodies.
 */
public class Utils {

    /** Height loss, in pixels, above which a shrunken layout counts as showing the keyboard. */
    public static final int KEYBOARD_VISIBILIT_TRESHOLD = dp2px(100);
    public static final String DROID_SANS = "sans-serif";
    /** Where the login persists the signed-in user in Environment. */
    private static final String USER = "persist.ralnotor_login.";

    // URLs

    /** Resolves url against base; null for a null url, url itself when it is absolute or base is null. */
    public static String realUrl(String url, String base) {
        // A null base leaves the url as it is, which is how the one-argument realUrl returns its
        // input unchanged.
        if (url == null || base == null) {
            return url;
        }
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public static String realUrl(String url) {
        return realUrl(url, null);
    }

    /**
     * Cuts at the first '#', so "a#b#c" gives "a"; a url without '#' comes back as is.
     */
    public static String removeFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * Cuts at the first '?', which in "page#Login?a=1" is inside the fragment, giving
     * "page#Login".
     */
    public static String removeParams(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /** The text after the first '#', or null. */
    public static String getFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? null : url.substring(hash + 1);
    }

    /** The fragment up to its '?', so "page#Login?a=1" gives "Login". */
    public static String getFragmentWithoutParams(String url) {
        String fragment = getFragment(url);
        return fragment == null ? null : removeParams(fragment);
    }

    /**
     * The decoded key=value pairs after the '?', taken from the fragment when there is one
     * ("page#Login?a=1&b=2"). Empty when there are none.
     */
    public static HashMap<String, String> parseParameters(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The '?' is searched from the '#' onward (from 0 when there is no '#'), so in
        // "a?x=1#Login?y=2" only y is read and "a?x=1#Login" gives no parameters.
        int query = url.indexOf('?', Math.max(url.indexOf('#'), 0));
        if (query >= 0) {
            for (String pair : url.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Empty pieces from "&&" or a trailing '&' are skipped; a key with no '=' maps to
                // "", and a repeated key keeps its last value.
                if (!pair.isEmpty()) {
                    // Keys and values are decoded only after splitting, so an encoded "%26" or
                    // "%3D" inside a value does not split it.
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    public static String decodeParamFromUrl(String url, String name) {
        // Gives null for a missing name and "" for a name given without '='.
        return parseParameters(url).get(name);
    }

    public static String decode(String text) {
        try {
            // URLDecoder turns '+' into a space as well as decoding %XX; UTF-8 is a charset every
            // Java platform supports, so the catch only converts the checked exception.
            return text == null ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text) {
        try {
            // URLEncoder writes a space as '+', the form decode reads back.
            return text == null ? null : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://troposphere/&lt;handler&gt;/&lt;action&gt;, with the params as URL-encoded JSON after '?'. */
    public static String createActionUrl(String handler, String action, JSONObject params) {
        // The params are serialized with toString and URL-encoded as one whole query, not as
        // key=value pairs; since '&' and '=' are encoded, parseParameters on this url gives the
        // JSON text as a single key with an empty value.
        return "http://troposphere/" + handler + "/" + action + (params == null ? "" : "?" + encode(params.toString()));
    }

    public static String createActionUrl(String handler, String action) {
        return createActionUrl(handler, action, null);
    }

    /**
     * One URL out of an alternative-resource value: a URL string, or a list of alternatives of
     * which the first that gives a URL is used. Resolved against base, or against the config's
     * URL when base is null (the value is then a config value); null when none.
     */
    public static String getAlternativeResourceUrl(Object value, String base) {
        if (value instanceof String) {
            // A null base falls back to Config.getURL() at every level of the recursion, since
            // base is passed on unchanged.
            return realUrl((String) value, base != null ? base : Config.getURL());
        }
        if (value instanceof List) {
            // Alternatives are tried in list order and nested lists are searched depth first;
            // entries that are neither strings nor lists give null and are passed over.
            for (Object alternative : (List<?>) value) {
                String url = getAlternativeResourceUrl(alternative, base);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    public static String getAlternativeResourceUrl(Object value) {
        return getAlternativeResourceUrl(value, null);
    }

    public static String getAlternativeResourceUrl(JSONObject map, String path, String base) {
        return getAlternativeResourceUrl(getFromMap(path, map), base);
    }

    /**
     * The value at a dotted path with optional indexes, e.g. "Content.Questions[0].Answers";
     * null when a step is missing or map is null.
     */
    public static Object getFromMap(String path, Map<String, ?> map) {
        // The map is wrapped in a new JSONObject on every call before search walks the path.
        return map == null ? null : new JSONObject(map).search(path);
    }

    // Sizes, colours and views

    public static int dp2px(float dp) {
        // Uses the system display metrics, which need no Context, so it also works in the static
        // field initializer above; e.g. at density 2.0, 100 dp is 200 px, and 0.3 dp at density
        // 1.5 gives 0.45, which rounds to 0.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The int form, for Kotlin callers, which do not widen Int to Float. */
    public static int dp2px(int dp) {
        return dp2px((float) dp);
    }

    /** "44dpx" (or "44 dpx") as pixels. */
    public static int dpxString2px(String size) {
        // The unit must be exactly the last three characters, so "44 dpx" becomes "44" and then
        // dp2px(44); text left over that is not a number throws NumberFormatException.
        return dp2px(Float.parseFloat(size.substring(0, size.length() - 3).trim()));
    }

    /** "#rrggbb" or "#aarrggbb". */
    public static int string2color(String color) {
        // Color.parseColor also accepts a set of colour names and throws IllegalArgumentException
        // for text it cannot read.
        return Color.parseColor(color);
    }

    /** "center" or "right", otherwise left. */
    public static int getGravity(String align) {
        // Any other value, null included, gives LEFT.
        return "center".equals(align) ? Gravity.CENTER : "right".equals(align) ? Gravity.RIGHT : Gravity.LEFT;
    }

    /** A scale type by name, e.g. "center_crop"; FIT_CENTER when absent. */
    public static ImageView.ScaleType getScaleType(String name) {
        // Upper-casing in Locale.US keeps the name matching the enum constant on devices whose
        // locale upper-cases letters differently; an unknown name makes valueOf throw
        // IllegalArgumentException.
        return name == null ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.valueOf(name.toUpperCase(Locale.US));
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** A new drawable with its own state and bounds. */
    public static Drawable copyDrawable(Drawable drawable) {
        // mutate keeps later changes to the copy, such as alpha or a colour filter, from reaching
        // other drawables made from the same constant state.
        return drawable == null ? null : drawable.getConstantState().newDrawable().mutate();
    }

    // Device and user

    private static Context context() {
        return BaseApp.getInstance();
    }

    public static boolean isTablet() {
        // smallestScreenWidthDp is the shorter screen side in dp, so the answer does not change
        // with rotation.
        return context().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLoggingEnabled() {
        // Logging is on for every BUILD_TARGET except "release", while isDebugEnabled reads the
        // separate TARGET field and needs it to be exactly "debug".
        return !"release".equals(Defines.BUILD_TARGET);
    }

    public static boolean isDebugEnabled() {
        return "debug".equals(Defines.TARGET);
    }

    public static boolean isInternetAvailable() {
        NetworkInfo network = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does a network that exists
        // but is not connected.
        return network != null && network.isConnected();
    }

    public static boolean isUiThread() {
        // A thread without a Looper gets null from myLooper and so counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The signed-in user's id, URL-encoded when encode is true; null when nobody is signed in. */
    public static String getUserId(boolean encode) {
        // The key prefix is a dotted path, so search walks into the login's persisted object;
        // whatever type holds the id is turned to text with toString.
        Object id = Environment.getInstance().search(USER + "user_id");
        return id == null ? null : encode ? encode(id.toString()) : id.toString();
    }

    public static String getUserId() {
        return getUserId(true);
    }

    public static String getUserId(String fallback) {
        // A found id comes back URL-encoded but the fallback comes back as given, so callers pass
        // it already in the form they need.
        String id = getUserId();
        return id == null ? fallback : id;
    }

    /** The signed-in user's data (with its "ExamHistory"), or null. */
    public static JSONObject getUserLicense() {
        // The cast throws ClassCastException if something other than a JSONObject is stored under
        // user_data.
        return (JSONObject) Environment.getInstance().search(USER + "user_data");
    }

    /** The paid activities listed in the user data; empty without user data. */
    public static Object getPaidActivities(JSONObject userData) {
        // Only a null userData gives the new empty array; otherwise the result is whatever
        // optJSONArray returns for "PaidActivities".
        return userData == null ? new JSONArray() : userData.optJSONArray("PaidActivities");
    }

    public static String getVendorId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** "3.5" from Defines.TROPO_VERSION's "nursedhb2/3.5.0": the major.minor of this project. */
    public static String getProjectVersion() {
        // The version must be a "/" followed by digits, a dot and digits, then any further dots
        // and digits, a space and a parenthesised part ending the string; e.g. "app/3.5.12 (build
        // 7)" gives "3.5".
        Matcher version = Pattern.compile("/(\\d+\\.\\d+)[.\\d]* \\([^)]*\\)$").matcher(Defines.TROPO_VERSION);
        // When nothing matches, find returns false and group(1) throws IllegalStateException.
        version.find();
        return version.group(1);
    }

    /** When the installed app was last updated, in ms. */
    public static long getLastUpdateTime() {
        try {
            // Queries the app's own package, and the checked NameNotFoundException is wrapped as
            // unchecked.
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's databases folder, created if needed, ending in a separator. */
    public static String getOldDatabaseDir() {
        // getDatabasePath only builds a path, so the parent of a "db" file is the databases folder
        // itself; mkdirs makes it exist before callers open files there.
        File dir = context().getDatabasePath("db").getParentFile();
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** The launcher activity's class. */
    public static Class<?> getMainActivityClass(Context context) {
        // The launch intent names the activity declared for the launcher, and Class.forName loads
        // that class by its name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the selected region in Environment for templates. */
    public static void setRegion(String region) {
        Environment.getInstance().put("region", region);
    }

    // JSON and maps

    public static JSONObject jsonString2map(String json) {
        return new JSONObject(json);
    }

    public static JSONArray json2list(String json) {
        return new JSONArray(json);
    }

    public static JSONObject map2json(Map<String, ?> map) {
        return new JSONObject(map);
    }

    /** A JSONObject from alternating keys and values. */
    public static JSONObject mapFromArray(Object... keyValues) {
        return new JSONObject(keyValues);
    }

    public static JSONObject json(Object... keyValues) {
        return new JSONObject(keyValues);
    }

    /** Merges src (may be null) into dst; src's values win. */
    public static void merge(JSONObject dst, JSONObject src) {
        if (src != null) {
            dst.mergeAll(src);
        }
    }

    public static JSONObject deepCopy(Map<String, ?> map) {
        // Serializing to text and parsing again gives a result that shares no nested objects with
        // map, so changes to the copy leave map untouched.
        return new JSONObject(new JSONObject(map).toString());
    }

    /** "a.b.c" and v give {"a":{"b":{"c":v}}}. */
    public static JSONObject createDictFromPath(String path, Object value) {
        String[] keys = path.split("\\.");
        Object dict = value;
        // Builds from the innermost key outward: "a.b" with 5 gives {"b":5}, then {"a":{"b":5}};
        // split takes a regex, hence the escaped dot.
        for (int i = keys.length - 1; i >= 0; i--) {
            dict = new JSONObject(keys[i], dict);
        }
        return (JSONObject) dict;
    }

    // Text

    public static String format(String format, Object... args) {
        // Locale.US keeps decimal points and digits from following the device locale.
        return String.format(Locale.US, format, args);
    }

    public static String formatDate(long ms) {
        // Unlike format, this follows the device's default locale and time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ms));
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // For a byte, %x prints the unsigned value, so -1 gives "ff"; with %02x every byte
                // is two digits and the 16-byte digest becomes 32 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Responses

    public static byte[] readDataFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; the stream is left open for the
        // caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void notifyAsyncListener(WebCache.AsyncRequestListener listener, CacheResponse response) {
        response.notifyListener(listener);
    }

    /**
     * Decodes the body into response.value by content type: images to a Drawable (params
     * "fill_mode" "tile" repeats it, "ninepatch" uses its nine-patch chunk), JSON to a
     * JSONObject or JSONArray, text to a String.
     */
    public static void processResponse(CacheResponse response, Map<String, ?> params, String contentType) {
        // Without a content type or a body, response.value is left as it was.
        if (contentType == null || response.getData() == null) {
            return;
        }
        if (contentType.startsWith("image/")) {
            // params may be null; fill_mode is passed on as any object, and only the strings
            // "tile" and "ninepatch" change the drawable.
            response.value = getDrawable(response, params == null ? null : params.get("fill_mode"));
        } else if (contentType.contains("json")) {
            String text = response.getStringValue().trim();
            // Trimmed text starting with '[' becomes a JSONArray and anything else takes
            // response.getResources(); this branch comes before the text one, so a JSON type
            // containing "javascript" or "xml" is still parsed.
            response.value = text.startsWith("[") ? json2list(text) : response.getResources();
        } else if (contentType.startsWith("text/") || contentType.contains("xml") || contentType.contains("javascript")) {
            // Types matching no branch leave response.value unchanged.
            response.value = response.getStringValue();
        }
    }

    /** The body as an image, or null when it is not one. */
    public static Drawable getDrawable(CacheResponse response) {
        return getDrawable(response, null);
    }

    private static Drawable getDrawable(CacheResponse response, Object fillMode) {
        byte[] data = response.getData();
        // decodeByteArray gives null for bytes it cannot read, so a body that is not an image ends
        // as null.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        Resources resources = context().getResources();
        byte[] chunk = bitmap.getNinePatchChunk();
        // A bitmap whose chunk fails isNinePatchChunk is drawn as a plain bitmap even when
        // "ninepatch" is asked for; the empty Rect gives the nine-patch zero padding.
        if ("ninepatch".equals(fillMode) && NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
        }
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        // REPEAT on both axes fills the bounds by repeating the bitmap instead of stretching it.
        if ("tile".equals(fillMode)) {
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return drawable;
    }
}
