/*
 * Starts the app in Robolectric against a local ContentServer that serves CONFIG at /config.json,
 * then waits until the Probe controller named in that config has been constructed. CONFIG lists
 * Probe as the only controller and gives its class as the binary name of the nested Probe class.
 * The first test reads Probe's ProbeMod to check how each annotation fills a field from the
 * "Probe" object, and that refreshMod updates the same objects in place. The second test checks
 * Config path lookups and the error for a missing required value. Both tests rely on start()
 * having set Probe.instance.
 */
package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.ObservableField;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ModController;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigColor;
import com.ralnotor.troposphere.interfaces.ConfigFont;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigSize;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.ContentServer;

/** The app started against a config naming Probe, whose Mod NavigationManager fills from config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFillTest {
    /**
     * "Probe" appears twice: in "controllers" and as the object holding its settings. No "absent"
     * key exists under Probe, so every "absent" path exercises the missing case. "list" holds a
     * corner but no title.
     */
    private static final String CONFIG = "{\"controllers\": [\"Probe\"], \"first_jump_url\": \"start.html\","
            + "\"shortname\": \"app\", \"lang\": {\"error\": {\"http\": {\"other\": \"Error\"}}},"
            + "\"Probe\": {\"class\": \"com.ralnotor.troposphere.utils.ConfigFillTest$Probe\","
            + " \"title\": \"Notes\", \"lifetime\": 300, \"color\": \"#ff0000\", \"page\": \"pages/a.html\","
            + " \"font\": {\"family\": \"serif\", \"size\": \"12dpx\", \"color\": \"#00ff00\"},"
            + " \"items\": [{\"id\": \"a\"}, {\"id\": \"b\"}], \"raw\": [1, 2], \"list\": {\"corner\": 4}}}";

    /**
     * Each element of "items" is handed to this JSONObject constructor, so the second element
     * yields id "b".
     */
    public static class Item {
        final String id;

        public Item(JSONObject json) {
            id = json.getString("id");
        }
    }

    public static class Part {
        @ConfigString(path = "list.title")
        public String title = "unset";
        @ConfigInteger(path = "list.corner")
        public int corner;
    }

    /**
     * Holds one required field at a path that does not exist. It is used only to check the
     * IllegalStateException message, which shows that the path is resolved under the controller's
     * own "Probe" object.
     */
    public static class Strict {
        @ConfigString(path = "absent")
        public String required;
    }

    public static class ProbeMod {
        @ConfigString(path = "title")
        public String title;
        @ConfigString(path = "absent", isOptional = true, defaultValue = "snipped")
        public String mode;
        /**
         * Expected to end as null although it starts as "x", because nullIfMissing applies when
         * the path is absent.
         */
        @ConfigString(path = "absent", isOptional = true, nullIfMissing = true)
        public String url = "x";
        /**
         * The configured 300 is multiplied into 300000, the value the test expects.
         */
        @ConfigInteger(path = "lifetime", multiplier = 1000)
        public long lifetime;
        @ConfigBoolean(path = "absent", isOptional = true, defaultValue = true)
        public boolean enabled;
        /**
         * The field is final, so a color is stored into this ObservableField, never assigned.
         * "#ff0000" becomes Color.RED, and refreshMod must update this same instance.
         */
        @ConfigColor(path = "color")
        public final ObservableField<Integer> color = new ObservableField<Integer>();
        /**
         * The default "44dpx" is converted to pixels, and the test expects Utils.dp2px(44).
         */
        @ConfigSize(path = "absent", isOptional = true, defaultValue = "44dpx")
        public int height;
        @ConfigFont(path = "font")
        public Font font;
        @ConfigFont(path = "absent", isOptional = true)
        public Font done;
        @ConfigArray(path = "items", classType = Item.class)
        public List<Item> items;
        @ConfigArray(path = "raw")
        public JSONArray raw;
        @ConfigStruct(isOptional = true)
        public Part part;
    }

    /**
     * The constructor records itself in the static instance so that start() can poll until the app
     * has built it. getMod and refreshMod come from ModController, because Probe declares neither.
     */
    public static class Probe extends ModController<View, ProbeMod> {
        static Probe instance;

        public Probe(NavigationManager manager) {
            super(manager);
            instance = this;
        }
    }

    private ContentServer server;

    @Before
    public void start() throws Exception {
        server = new ContentServer(Paths.get("stubs/content"), 0)
                .route("/config.json", ex -> ContentServer.send(ex, 200, "application/json", CONFIG.getBytes(StandardCharsets.UTF_8)))
                .start();
        // Points the app at the served config. It must be set before the activity is built so that
        // startup reads it.
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        // Cleared so that the loop below waits for the instance from this run, not one left over
        // from an earlier test.
        Probe.instance = null;
        Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup();
        // Polls at most 500 times. Each round advances the main looper by 10 ms and sleeps 10 ms
        // of real time, so both the HTTP load and the main-thread posts make progress. If Probe
        // never appears, the loop just ends and the tests fail on a null Probe.instance.
        for (int i = 0; i < 500 && Probe.instance == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void configuredControllerGetsItsModFilledAndRefreshedInPlace() {
        ProbeMod mod = Probe.instance.getMod();
        assertEquals("Notes", mod.title);
        assertEquals("snipped", mod.mode);
        assertNull(mod.url);
        assertEquals(300000L, mod.lifetime);
        assertTrue(mod.enabled);
        assertEquals(Color.RED, (int) mod.color.get());
        assertEquals(Utils.dp2px(44), mod.height);
        assertNull(mod.done);
        assertEquals("b", mod.items.get(1).id);
        assertEquals(new JSONArray("[1, 2]"), mod.raw);
        // The struct is created even though it is optional. Its missing title gives "" and its
        // corner comes from list.corner = 4.
        assertEquals("", mod.part.title);
        assertEquals(4, mod.part.corner);

        TextView text = new TextView(Probe.instance);
        mod.font.setFont(text);
        // "12dpx" is expected as dp2px(12) pixels. The 0.5 tolerance is there because getTextSize
        // returns a float.
        assertEquals(Utils.dp2px(12), text.getTextSize(), 0.5);
        assertEquals(Color.GREEN, text.getCurrentTextColor());

        // Holds the current references so the test can prove that refreshMod keeps the same
        // ProbeMod and ObservableField and only changes the value.
        ObservableField<Integer> color = mod.color;
        // Edits the live "Probe" object held by Config, so refreshMod reads "#0000ff" and the
        // field becomes Color.BLUE.
        Config.getJSONObject("Probe").put("color", "#0000ff");
        Probe.instance.refreshMod();
        assertSame(mod, Probe.instance.getMod());
        assertSame(color, mod.color);
        assertEquals(Color.BLUE, (int) color.get());
    }

    @Test
    public void configReadsPathsAndMissingRequiredValuesFail() throws Exception {
        assertEquals("app", Config.getString("shortname"));
        // The relative "pages/a.html" is expected to resolve against the served base URL.
        assertEquals(server.baseUrl() + "pages/a.html", Config.getURL(Probe.instance.getAddress("page")));
        // Reads the raw 300, because the multiplier applies only when filling the mod field.
        assertEquals(300, Config.getInt(Config.getPath("Probe", "lifetime")));
        assertEquals(Integer.valueOf(-1), Config.opt("Probe.absent", Integer.valueOf(-1)));
        assertNull(Config.getJSONObject("Probe.absent"));
        assertEquals(Color.WHITE, Config.optColor("Probe.absent", "#FFFFFF"));
        try {
            ConfigUtils.initConfigValues(new Strict(), Probe.instance, Strict.class.getDeclaredFields());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("config.Probe.absent is required", e.getMessage());
        }
    }
}
