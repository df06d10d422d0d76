/*
 * Robolectric tests that serve the stub content from a local ContentServer and launch the
 * activity. They then drive the notes controller through its action URLs, its views and raw touch
 * events, and check the results through the saved notes and the posted notifications. startServer
 * must run first: it serves a config that adds the Page controller and a /page/ route whose meta
 * enables notes, and it subscribes record to the notes notifications. Each UI test then calls
 * launch, which waits until every configured controller exists and picks out the notes controller.
 * The await helper pumps the main looper and sleeps so that background work can finish. The last
 * tests use the Room database and Section directly.
 */
package com.ralnotor.troposphere.troponotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.troponotes.database.Note;
import com.ralnotor.troposphere.troponotes.database.NoteDatabase;
import com.ralnotor.troposphere.troponotes.database.NotesKt;
import com.ralnotor.troposphere.troponotes.model.Category;
import com.ralnotor.troposphere.troponotes.model.NotesAdapter;
import com.ralnotor.troposphere.troponotes.model.Section;
import com.ralnotor.troposphere.troponotes.model.SortingItem;
import com.ralnotor.troposphere.troponotes.ui.SwipeToDeleteHelper;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

import server.ContentServer;

/** The notes controller as the sample config creates it, with pages of a test type whose meta enables notes. */
@RunWith(RobolectricTestRunner.class)
public class TropoNotesTest {

    /** Shows application/x-notes-page+json pages, so their meta reaches the controllers. */
    @TroposphereController(mimeType = "application/x-notes-page+json")
    public static class Page extends BaseController<TextView> {
        public Page(NavigationManager manager) {
            super(manager);
        }

        @Override
        protected void createView() {
            view = new TextView(this);
        }
    }

    private ContentServer server;
    /**
     * Parsed from the stub file but serialised again on every /config.json request, so changes
     * made to it before launch, as in the list test, reach the app.
     */
    private JSONObject config;
    private TroposphereActivity activity;
    private TropoNotesController controller;
    /**
     * Copy-on-write lets posted iterate while record appends, without a
     * ConcurrentModificationException.
     */
    private final List<NotificationCenter.AppMessage> messages = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        config = new JSONObject(Files.readAllBytes(Paths.get("stubs/content/config.json")));
        // Page goes last in the controllers array, which launch relies on when it waits for the
        // last created controller to be a Page.
        config.getJSONArray("controllers").add("Page");
        config.put("Page", new JSONObject("class", Page.class.getName()));
        // Port 0 lets the system pick a free port, so every URL is built from baseUrl(). The
        // /page/ route cuts the first six characters, "/page/", from the path, so "/page/a" gets
        // the title "Page a" in cardiology.
        server = new ContentServer(Paths.get("stubs/content"), 0)
                .route("/config.json", ex -> ContentServer.send(ex, 200, "application/json", bytes(config.toString())))
                .route("/page/", ex -> ContentServer.send(ex, 200, "application/x-notes-page+json", bytes(
                        "{\"meta\": {\"title\": \"Page " + ex.getRequestURI().getPath().substring(6)
                                + "\", \"category\": \"cardiology\", \"notes\": {\"enabled\": true}}}")))
                .start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
        StartApp.storeRegion();
        // The observer method is passed by name, so record must stay public and take a single
        // AppMessage.
        for (String name : Arrays.asList("note.add", "note.open", "note.delete", "note.set_color", "notes.sort_by")) {
            NotificationCenter.addObserver(this, name, "record");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public void record(NotificationCenter.AppMessage message) {
        messages.add(message);
    }

    /** Whether the notification was posted with exactly these extras. */
    private boolean posted(String name, Object... extras) {
        for (NotificationCenter.AppMessage message : messages) {
            // The extras are alternating key/value pairs, and the whole object must match.
            // posted("note.add", "url", page) builds {"url": page}, and posted("note.delete")
            // matches only a message whose extra equals an empty object.
            if (message.name.equals(name) && message.extra.equals(new JSONObject(extras))) {
                return true;
            }
        }
        return false;
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        // The manager's private controllers list is read by reflection. The wait ends once the
        // last entry is a Page, which means all configured controllers were created.
        List<?> controllers = ReflectionHelpers.getField(activity.getNavigationManager(), "controllers");
        await(() -> !controllers.isEmpty() && controllers.get(controllers.size() - 1) instanceof Page);
        // If several notes controllers exist, the last one wins; if there are none, controller
        // stays null.
        for (Object c : controllers) {
            if (c instanceof TropoNotesController) {
                controller = (TropoNotesController) c;
            }
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs up to 500 rounds of 10 ms of looper time, which runs delayed main-thread tasks, plus 10
     * ms of real sleep, which lets the server and cache threads progress. That allows about five
     * seconds before the final check fails the test.
     */
    static void await(Condition done) throws Exception {
        for (int i = 0; i < 500 && !done.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.holds());
    }

    private void open(String url) throws Exception {
        activity.getNavigationManager().handleUrl(url);
        // The wait ends only once the short text is non-empty, so the note or its placeholder has
        // been filled in, not just the view inflated.
        await(() -> activity.findViewById(R.id.textShort) != null && !text(R.id.textShort).isEmpty());
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Both callbacks store the response, so refused actions such as 403 can be asserted instead of
     * timing out. The one-element array lets the anonymous adapter write the result.
     */
    static CacheResponse action(String action, JSONObject params) throws Exception {
        CacheResponse[] answer = new CacheResponse[1];
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("notes", action, params), new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer[0] = response;
            }

            @Override
            public void requestFailed(CacheResponse response) {
                answer[0] = response;
            }
        }));
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** Expands the bar, types text, and collapses it with back. */
    private void edit(String text, int swatch) throws Exception {
        // The swatch is a child index in colorChooserLayout, and a negative value skips choosing a
        // colour. The tests expect collapsing with back to save the typed text.
        assertEquals(200, action("expand", null).getStatusCode());
        await(ExpandedKt::isExpanded);
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        if (swatch >= 0) {
            ((ViewGroup) activity.findViewById(R.id.colorChooserLayout)).getChildAt(swatch).performClick();
        }
        activity.onBackPressed();
        await(() -> !ExpandedKt.isExpanded());
    }

    private JSONObject savedNote(String url) throws Exception {
        CacheResponse response = action("get_note", new JSONObject("url", url));
        // An invalid response is treated as "no note stored", so null doubles as the absence check
        // in the tests.
        return response.isValid() ? response.getJSONResources() : null;
    }

    @Test
    public void aNoteTypedOnAPageIsSavedShownAgainAndDeletedWhenEmptied() throws Exception {
        launch();
        String page = server.baseUrl() + "page/a";
        assertNull(savedNote(page));
        open(page);
        // With no stored note, the bar shows the placeholder, and the title comes from the page
        // meta built by the /page/ route.
        assertEquals("tap to add note", text(R.id.textShort));
        assertEquals("Page a", text(R.id.title));

        long hidden = System.currentTimeMillis();
        assertEquals(200, action("hide", null).getStatusCode());
        int early = action("show", null).getStatusCode();
        // A show within 300 ms of the hide is refused; a loaded machine may take longer to get here.
        if (System.currentTimeMillis() - hidden < 300) assertEquals(403, early);
        // If the early show was refused, the test waits out the window and the next show must
        // succeed. If the machine was slow and it was accepted, the test does not retry.
        if (early == 403) {
            Thread.sleep(300);
            assertEquals(200, action("show", null).getStatusCode());
        }

        edit("Aspirin 100 mg", -1);
        await(() -> savedNote(page) != null);
        assertEquals("Aspirin 100 mg", savedNote(page).getString("content"));
        assertTrue(posted("note.add", "url", page));

        // After moving to start.html, the notes bar must disappear and expand must be refused with
        // 403.
        activity.getNavigationManager().handleUrl(server.baseUrl() + "start.html");
        await(() -> activity.findViewById(R.id.textShort) == null);
        assertEquals(403, action("expand", null).getStatusCode());
        open(page);
        assertEquals("Aspirin 100 mg", text(R.id.textShort));

        // Emptying the text deletes the stored note. Reopening the page before that must have
        // posted note.open.
        edit("", -1);
        await(() -> savedNote(page) == null);
        assertTrue(posted("note.open", "url", page));
        assertTrue(posted("note.delete"));
    }

    @Test
    public void textLikeAnUnfinishedImageTagIsSavedAndShownAsTyped() throws Exception {
        launch();
        String page = server.baseUrl() + "page/c";
        // Each text is typed, saved, and shown again after the user leaves and reopens the page.
        // The check is that it comes back character for character.
        for (String typed : Arrays.asList("Dose <img src='x", "Dose <img src='x' mg")) {
            open(page);
            edit(typed, -1);
            await(() -> savedNote(page) != null && typed.equals(savedNote(page).getString("content")));
            activity.getNavigationManager().handleUrl(server.baseUrl() + "start.html");
            await(() -> activity.findViewById(R.id.textShort) == null);
            open(page);
            assertEquals(typed, text(R.id.textShort));
        }
    }

    @Test
    public void aDragCancelledMidMoveSnapsTheNoteBack() throws Exception {
        launch();
        open(server.baseUrl() + "page/d");
        View handler = activity.findViewById(R.id.gestureHandler);
        View note = activity.findViewById(R.id.noteEditLayout);
        // Waits until the bar has settled at its collapsed offset, which must exceed 100 so that a
        // 100 px upward drag stays meaningful.
        await(() -> note.getTranslationY() > 100);
        float collapsed = note.getTranslationY();
        // Down at y=110 and move to y=10 is a drag of 100 px up. The note must follow exactly, and
        // the cancel must animate it back to the exact collapsed offset.
        handler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 110, 0));
        handler.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertEquals(collapsed - 100, note.getTranslationY(), 0f);
        handler.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        await(() -> note.getTranslationY() == collapsed);
    }

    @Test
    public void choosingAColourSetsItAndChoosingItAgainClearsIt() throws Exception {
        launch();
        String page = server.baseUrl() + "page/b";
        open(page);
        // Swatch 1 is expected to be orange with code #ffcc80. Choosing the same swatch a second
        // time must clear the colour and post "clear".
        edit("Beta blockers", 1);
        await(() -> savedNote(page) != null && "orange".equals(savedNote(page).optString("color", null)));
        assertTrue(posted("note.set_color", "url", page, "color", "orange", "color_code", "#ffcc80"));
        edit("Beta blockers", 1);
        await(() -> savedNote(page).optString("color", null) == null);
        assertTrue(posted("note.set_color", "url", page, "color", "clear"));
    }

    private static Note note(String url, String title, String color, int created, String category) {
        // The created value fills both date columns, and the content is "about " plus the title,
        // which the list test reads back after a tap.
        return new Note(url, title, color, "about " + title, created, created, "", "3.5", category);
    }

    private List<String> rows(RecyclerView list) {
        // The adapter mixes Category headers and Note rows, so both kinds give their title.
        NotesAdapter adapter = (NotesAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof Note ? ((Note) item).getTitle() : ((Category) item).getTitle());
        }
        return rows;
    }

    @Test
    public void theListGroupsSortsFiltersOpensAndSwipesNotes() throws Exception {
        String a = server.baseUrl() + "page/a";
        // This writes to the same database file the app opens, before launch. Main-thread queries
        // are allowed because the test runs on the main looper.
        NoteDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), NoteDatabase.class, "tropo_notes.db")
                .allowMainThreadQueries().build();
        db.noteDao().insert(note(a, "Beta", "red", 300, "cardiology"));
        db.noteDao().insert(note(server.baseUrl() + "page/b", "Alpha", null, 100, "cardiology"));
        db.noteDao().insert(note(server.baseUrl() + "page/c", "Gamma", "red", 200, "neurology"));
        db.close();
        // The config is served live, so the app sees the second category without an icon and must
        // still build its header.
        config.getJSONObject("Notes").getJSONArray("categories").getJSONObject(1).remove("icon_url"); // a category without an icon
        launch();
        activity.getNavigationManager().handleUrl(server.baseUrl() + "notes/list.notes");
        await(() -> activity.findViewById(R.id.notes) != null);
        RecyclerView list = activity.findViewById(R.id.notes);
        Spinner options = activity.findViewById(R.id.options);
        // Five rows means two category headers and three notes. The spinner's selected view is
        // needed before its first selection event arrives.
        await(() -> rows(list).size() == 5 && list.findViewHolderForAdapterPosition(1) != null && options.getSelectedView() != null);
        shadowOf(Looper.getMainLooper()).idle(); // the spinner reports its first selection
        // The default view groups notes by category and sorts them by title within each group.
        assertEquals(Arrays.asList("Cardiology", "Alpha", "Beta", "Neurology", "Gamma"), rows(list));
        assertEquals("Alpha", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.titleView)).getText().toString());

        // Recently added sorts by creation time, so Beta (300) comes before Alpha (100).
        options.setSelection(1);
        await(() -> rows(list).equals(Arrays.asList("Cardiology", "Beta", "Alpha", "Neurology", "Gamma")));
        assertTrue(posted("notes.sort_by", "criteria", "Recently added"));
        // Option 2 keeps only red notes. Alpha drops out, and both headers remain because each
        // still has a red note.
        options.setSelection(2);
        await(() -> rows(list).equals(Arrays.asList("Cardiology", "Beta", "Neurology", "Gamma"))
                && list.findViewHolderForAdapterPosition(3) != null);

        // The helper allows no drag and left swipes only. It must refuse swipes on headers
        // (position 0) and allow them on notes.
        SwipeToDeleteHelper swipe = new SwipeToDeleteHelper(0, ItemTouchHelper.LEFT, controller);
        assertEquals(0, swipe.getSwipeDirs(list, list.findViewHolderForAdapterPosition(0)));
        assertEquals(ItemTouchHelper.LEFT, swipe.getSwipeDirs(list, list.findViewHolderForAdapterPosition(3)));
        // Swiping Gamma at position 3 deletes it. Its Neurology header then has no notes and
        // disappears as well.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.LEFT);
        await(() -> rows(list).equals(Arrays.asList("Cardiology", "Beta")));
        assertTrue(posted("note.delete"));

        // Tapping Beta's row opens the expanded editor holding that note's content.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(ExpandedKt::isExpanded);
        assertEquals("about Beta", text(R.id.editText));
    }

    @Test
    public void sortingOrdersByTitleOrNewestAndFilteringKeepsOneColour() {
        // The notes need no URL or category, because Section works on the list alone.
        Section section = new Section(null, Arrays.asList(note("b", "Beta", "red", 300, null),
                note("a", "Alpha", null, 100, null), note("c", "Gamma", "red", 200, null)));
        // A null item and item 0 both sort by title. Item 1 puts the newest first, Beta (300),
        // Gamma (200), Alpha (100). Item 2 keeps the notes whose colour equals the item's title.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(section.filter(null)));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(section.filter(new SortingItem(0, "All notes"))));
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(section.filter(new SortingItem(1, "Recently added"))));
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(section.filter(new SortingItem(2, "red"))));
    }

    private static List<String> titles(List<Note> notes) {
        List<String> titles = new ArrayList<>();
        for (Note note : notes) {
            titles.add(note.getTitle());
        }
        return titles;
    }

    @Test
    public void aVersionOneDatabaseMigratesToVersionThree() {
        // Builds the version 1 schema by hand: notes without version or category columns, plus a
        // files table, with one stored row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("tropo_notes.db"), null);
        old.execSQL("CREATE TABLE notes (url TEXT NOT NULL PRIMARY KEY, title TEXT NOT NULL, color TEXT, content TEXT NOT NULL,"
                + " creation_date INTEGER NOT NULL, modification_date INTEGER NOT NULL, status TEXT NOT NULL)");
        old.execSQL("CREATE TABLE files (name TEXT NOT NULL PRIMARY KEY, baseUrl TEXT, status TEXT NOT NULL)");
        old.execSQL("INSERT INTO notes VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {"a", "Page a", "red", "old note", 1, 2, ""});
        old.setVersion(1);
        old.close();

        // Both migrations must be chained to reach version 3. The existing row must keep its
        // content and get version "0.0" and a null category.
        Note note = Room.databaseBuilder(RuntimeEnvironment.getApplication(), NoteDatabase.class, "tropo_notes.db")
                .addMigrations(NotesKt.getMIGRATION_1_2(), NotesKt.getMIGRATION_2_3()).allowMainThreadQueries().build()
                .noteDao().findNoteByUrl("a");
        assertEquals("old note", note.getContent());
        assertEquals("0.0", note.getVersion());
        assertNull(note.getCategory());
    }
}
