/*
 * Runs the notes feature inside the launched app: photos added to a note, syncing notes and photos
 * with Firebase Realtime Database and Storage, and moving notes stored under old URLs. serve
 * builds config.json from the sample file, registers TropoNotesTest.Page as a controller and
 * merges the test's own options into the Notes section, while every /page/ URL answers as a
 * notes-enabled page. store writes into the same Room database the app opens, so it has to run
 * before launch for its notes to look like an earlier run's data. launch waits until the
 * controllers are set up and keeps the TropoNotesController. Notes are read back through the
 * get_note action.
 */
package com.ralnotor.troposphere.troponotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralnotor.troposphere.troponotes.TropoNotesTest.action;
import static com.ralnotor.troposphere.troponotes.TropoNotesTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.room.Room;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.troponotes.database.Note;
import com.ralnotor.troposphere.troponotes.database.NoteDatabase;
import com.ralnotor.troposphere.troponotes.database.OnlineNotesKt;
import com.ralnotor.troposphere.troponotes.photo.ClickableImageSpan;
import com.ralnotor.troposphere.troponotes.photo.ImageDialog;
import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan;
import com.ralnotor.troposphere.troponotes.photo.PhotoHandlerKt;
import com.ralnotor.troposphere.utils.Converter;
import com.ralnotor.troposphere.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONObject;

import server.ContentServer;

/** Photos in notes, online sync and URL migration, on pages of TropoNotesTest's page type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePhotosSyncTest {
    private ContentServer server;
    private TroposphereActivity activity;
    private TropoNotesController controller;

    private void start(JSONObject notesConfig) throws Exception {
        serve(notesConfig);
        launch();
    }

    private void serve(JSONObject notesConfig) throws Exception {
        // Read from disk on each call, so one test's options never carry over to the next.
        JSONObject config = new JSONObject(Files.readAllBytes(Paths.get("stubs/content/config.json")));
        config.getJSONArray("controllers").add("Page");
        config.put("Page", new JSONObject("class", TropoNotesTest.Page.class.getName()));
        for (String key : notesConfig.keySet()) {
            // Each option the test gives replaces or adds the key of the same name in the Notes
            // object.
            config.getJSONObject("Notes").put(key, notesConfig.get(key));
        }
        server = new ContentServer(Paths.get("stubs/content"), 0)
                .route("/config.json", ex -> ContentServer.send(ex, 200, "application/json",
                        config.toString().replace("$SERVER\\/", server.baseUrl()).getBytes(StandardCharsets.UTF_8)))
                .route("/page/", ex -> ContentServer.send(ex, 200, "application/x-notes-page+json",
                        "{\"meta\": {\"title\": \"Page\", \"notes\": {\"enabled\": true}}}".getBytes(StandardCharsets.UTF_8)))
                .start();
        System.setProperty("troposphere.initial_url", server.baseUrl() + "config.json");
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        // NavigationManager has no getter for its controllers, so the list is read by reflection;
        // Page is awaited because it is added last.
        List<?> controllers = ReflectionHelpers.getField(activity.getNavigationManager(), "controllers");
        await(() -> !controllers.isEmpty() && controllers.get(controllers.size() - 1) instanceof TropoNotesTest.Page);
        for (Object c : controllers) {
            if (c instanceof TropoNotesController) {
                // If several controllers are TropoNotesControllers, the last one in the list is
                // kept.
                controller = (TropoNotesController) c;
            }
        }
    }

    /** Notes the app stored in an earlier run. */
    private static void store(Note... notes) {
        // Uses the same file name as the app's database; main-thread queries are allowed because
        // the inserts run directly on the test thread.
        NoteDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), NoteDatabase.class, "tropo_notes.db")
                .allowMainThreadQueries().build();
        for (Note note : notes) {
            db.noteDao().insert(note);
        }
        db.close();
    }

    /** The online stand-ins live as long as the process: each test starts them empty. */
    @Before
    public void emptyTheOnlineStore() {
        for (Class<?> standIn : new Class<?>[] {FirebaseAuth.class, FirebaseDatabase.class, FirebaseStorage.class}) {
            // Clearing each class's sInstance field drops whatever an earlier test signed in or
            // stored.
            ReflectionHelpers.setStaticField(standIn, "sInstance", null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open(String url) throws Exception {
        activity.getNavigationManager().handleUrl(url);
        // A notes page is on screen once its R.id.editText exists.
        await(() -> activity.findViewById(R.id.editText) != null);
    }

    private EditText editText() {
        return activity.findViewById(R.id.editText);
    }

    private String savedContent(String url) throws Exception {
        CacheResponse response = action("get_note", new JSONObject("url", url));
        // An invalid response means no note is stored for the URL, reported here as null.
        return response.isValid() ? response.getJSONResources().getString("content") : null;
    }

    private void expand() throws Exception {
        action("expand", null);
        // Collapsing with back ends an edit, and the tests then await the saved content.
        await(ExpandedKt::isExpanded);
    }

    private void collapse() throws Exception {
        activity.onBackPressed();
        await(() -> !ExpandedKt.isExpanded());
    }

    /** The device's camera or gallery app, found for intents like this one. */
    private void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.app";
        info.activityInfo.name = "device.app.Main";
        // Registers an activity that resolves this intent, so package manager queries for it find
        // one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void writePhoto(OutputStream out, int width, int height) throws Exception {
        // The stream is closed once a blank bitmap has been written to it as a JPEG at quality 90.
        try (out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private NoteImageSpan imageSpan() {
        Editable text = editText().getText();
        NoteImageSpan[] spans = text.getSpans(0, text.length(), NoteImageSpan.class);
        // Null when there are no image spans or more than one.
        return spans.length == 1 ? spans[0] : null;
    }

    @Test
    public void aCameraPhotoIsScaledShownInlineKeptZoomedAndDeletedWithItsText() throws Exception {
        start(new JSONObject());
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        install(new Intent(Intent.ACTION_PICK).setType("image/*"));
        String page = server.baseUrl() + "page/a";
        open(page);
        expand();
        editText().setText("Aspirin");

        // The first photo request shows a disclaimer; accepting it grants the image permission and
        // opens the chooser between camera and gallery.
        activity.findViewById(R.id.addPhoto).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        disclaimer.findViewById(R.id.accept).performClick();
        assertTrue(controller.isImagePermissionGranted());
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's views are used only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.takePhoto).performClick();
        assertFalse(chooser.isShowing());

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is handed a content URI from the app's file provider to write into.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ralnotor.troposphere.fileprovider", output.getAuthority());
        // The camera app writes the file the content URI names.
        writePhoto(new FileOutputStream(new File(PhotoHandlerKt.getImageDir(), output.getLastPathSegment())), 2048, 1536);
        // The camera result carries no data, so the app reads the file it named.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> imageSpan() != null && imageSpan().getDrawable() != null);
        String name = imageSpan().getPath();
        File stored = PhotoHandlerKt.getImageFile(name);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        // The 2048 by 1536 photo is stored at 1024 by 768, half on each side with the 4:3 shape
        // kept.
        assertEquals(1024, bounds.outWidth);
        assertEquals(768, bounds.outHeight);
        collapse();
        // The saved content is the text, a line break, then an img tag naming the stored file.
        await(() -> ("Aspirin\n<img src='" + name + "'/>").equals(savedContent(page)));

        activity.getNavigationManager().handleUrl(server.baseUrl() + "start.html");
        await(() -> activity.findViewById(R.id.editText) == null);
        // Opening the page again rebuilds the span from the saved tag, with the same file name.
        open(page);
        await(() -> imageSpan() != null && imageSpan().getDrawable() != null);
        assertEquals(name, imageSpan().getPath());

        Editable text = editText().getText();
        // Tapping the image opens an ImageDialog that shows its picture.
        text.getSpans(0, text.length(), ClickableImageSpan.class)[0].onClick(editText());
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof ImageDialog && zoom.isShowing());
        assertNotNull(((ImageView) zoom.findViewById(R.id.image)).getDrawable());
        zoom.dismiss();

        expand();
        editText().setText("");
        collapse();
        // Emptying the text deletes the note and the photo file it referenced.
        await(() -> savedContent(page) == null && !stored.exists());
    }

    @Test
    public void typingOrDeletingBesideAnImageKeepsItsLinesAndAMissingImageFileIsNoCrash() throws Exception {
        serve(new JSONObject());
        String page = server.baseUrl() + "page/a";
        // The stored note refers to an image named 'lost' that has no file, and the editor has to
        // show it without failing.
        store(new Note(page, "Page", null, "Aspirin\n<img src='lost'/>\nDaily", 100, 100, "", "3.5", null));
        launch();
        open(page);
        expand();
        Editable text = editText().getText();
        int at = text.getSpanStart(imageSpan());
        text.replace(at - 1, at, "x"); // the line break before the image becomes an x
        collapse();
        // The image is still saved on its own line, with a line break before it even though the
        // typed one there was replaced.
        await(() -> "Aspirinx\n<img src='lost'/>\nDaily".equals(savedContent(page)));
        expand();
        at = text.getSpanStart(imageSpan());
        // The image takes up one character; deleting it leaves its two line breaks behind as an
        // empty line.
        text.delete(at, at + 1);
        collapse();
        await(() -> "Aspirinx\n\nDaily".equals(savedContent(page)));
        // The notes list also has to cope with the same reference to a missing file.
        activity.getNavigationManager().handleUrl(server.baseUrl() + "notes/list.notes");
        await(() -> activity.findViewById(R.id.notes) != null);
        activity.getNavigationManager().handleUrl(server.baseUrl() + "start.html"); // leaving the list clears the images
        await(() -> activity.findViewById(R.id.notes) == null);
    }

    private static DatabaseReference online(String url) {
        // Online notes sit under notes/nurse-1/<md5 of the note URL>, using the same string the
        // tests sign in with.
        return FirebaseDatabase.getInstance().getReference().child("notes").child("nurse-1")
                .child(Utils.md5(url.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<?, ?> remote(String url) throws Exception {
        Object[] value = new Object[2];
        online(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                // The second slot records that an answer came, even when the value is null, which
                // is how a missing note reads.
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        await(() -> value[1] != null);
        return (Map<?, ?>) value[0];
    }

    private static boolean inStorage(String name) throws Exception {
        return FirebaseStorage.getInstance().getReference().child("notes").child("nurse-1").child(name)
                .getFile(File.createTempFile("download", ".jpg")).isSuccessful();
    }

    private static JSONObject remoteNote(String url, String content, int date) {
        // Dates are whole numbers, and comparing them decides which copy of a note wins.
        return new JSONObject("url", url, "title", "Page", "content", content, "creation_date", date,
                "modification_date", date, "version", "3.5");
    }

    private void signInAndStart(JSONObject notesConfig) throws Exception {
        FirebaseAuth.getInstance().signInWithCustomToken("nurse-1");
        // Online syncing is switched on through the Notes options after the sign-in, so the app
        // starts already signed in.
        notesConfig.put("online_mode", true);
        start(notesConfig);
    }

    @Test
    public void onlineNotesAndTheirPhotosTravelBothWays() throws Exception {
        signInAndStart(new JSONObject());
        install(new Intent(Intent.ACTION_PICK).setType("image/*"));
        // With the permission already granted and only a gallery installed, addPhoto starts the
        // pick intent without the disclaimer or the chooser.
        controller.setImagePermissionGranted(true);
        String page = server.baseUrl() + "page/a";
        open(page);
        expand();
        editText().setText("Online note");
        File picked = File.createTempFile("picked", ".jpg");
        writePhoto(new FileOutputStream(picked), 800, 600);
        activity.findViewById(R.id.addPhoto).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery returns the picked file's URI as the result data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> imageSpan() != null);
        String name = imageSpan().getPath();
        collapse();
        // Collapsing uploads both the note and its photo, and both have to appear online.
        await(() -> remote(page) != null && inStorage(name));
        // Online content marks line breaks with <br> where the local copy uses \n.
        assertEquals("Online note<br><img src='" + name + "'/>", remote(page).get("content"));

        expand();
        Editable text = editText().getText();
        int at = text.getSpanStart(imageSpan());
        text.delete(at, at + 1);
        collapse();
        // Deleting the image removes it from storage and from the device.
        await(() -> "Online note".equals(remote(page).get("content")) && !inStorage(name));
        assertFalse(PhotoHandlerKt.getImageFile(name).exists());
        expand();
        editText().setText("");
        collapse();
        // An emptied note is deleted locally and kept online as a tombstone with status "deleted"
        // and no content.
        await(() -> "deleted".equals(remote(page).get("status")) && savedContent(page) == null);
        assertNull(remote(page).get("content"));

        String other = server.baseUrl() + "page/b";
        int now = (int) (System.currentTimeMillis() / 1000);
        // Another device of the same user stored this note and its photo.
        writePhoto(new FileOutputStream(picked), 400, 300);
        FirebaseStorage.getInstance().getReference().child("notes").child("nurse-1").child("web-photo").putStream(new FileInputStream(picked));
        // Writing straight to the database plays the other device; the app picks up the change,
        // turns <br> back into \n and stores the note.
        online(other).setValue(remoteNote(other, "From the web<br><img src='web-photo'/>", now));
        await(() -> "From the web\n<img src='web-photo'/>".equals(savedContent(other)));
        open(other);
        // Opening the page downloads the referenced photo into the image directory.
        await(() -> imageSpan() != null && imageSpan().getDrawable() != null);
        assertTrue(PhotoHandlerKt.getImageFile("web-photo").exists());
        // A tombstone one second newer than the note deletes both the note and its photo on this
        // device.
        online(other).setValue(new JSONObject("url", other, "status", "deleted", "modification_date", now + 1));
        await(() -> savedContent(other) == null && !PhotoHandlerKt.getImageFile("web-photo").exists());
    }

    @Test
    public void afterSignOutTheFormerUsersOnlineNotesNoLongerArrive() throws Exception {
        signInAndStart(new JSONObject());
        String page = server.baseUrl() + "page/a";
        online(page).setValue(remoteNote(page, "Signed in", 100));
        await(() -> "Signed in".equals(savedContent(page)));
        FirebaseAuth.getInstance().signOut();
        // Signing out clears the stored user id and removes the notes that user had on the device.
        await(() -> controller.prefs().getString(OnlineNotesKt.NOTES_USER_ID, null) == null && savedContent(page) == null);
        String other = server.baseUrl() + "page/b";
        online(other).setValue(remoteNote(other, "Written on another device", 200));
        // This checks that nothing arrives, so the looper is drained and the test waits half a
        // second before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertNull(savedContent(other));
    }

    @Test
    public void theNewerNoteWinsAndEqualDatesOrOlderTombstonesKeepTheLocalOne() throws Exception {
        String base = "http://example.org/";
        // Locally p, dated 200, is newer than its online copy and q, dated 100, is older; r has no
        // online copy yet.
        store(new Note(base + "p", "P", null, "newer here", 200, 200, "", "3.5", null),
                new Note(base + "q", "Q", null, "older here", 100, 100, "", "3.5", null),
                new Note(base + "r", "R", null, "kept here", 100, 100, "", "3.5", null));
        online(base + "p").setValue(remoteNote(base + "p", "older online", 100));
        online(base + "q").setValue(remoteNote(base + "q", "newer online", 200));
        signInAndStart(new JSONObject());
        // At start the two sides reconcile: the newer local p is uploaded, and the newer online q
        // replaces the local one.
        await(() -> "newer here".equals(remote(base + "p").get("content")) && "newer online".equals(savedContent(base + "q")));

        // syncNote is the path an incoming online change takes; an equal date and a tombstone
        // older than the note both leave the local text as it is.
        controller.notes.syncNote(remoteNote(base + "r", "same date online", 100));
        controller.notes.syncNote(new JSONObject("url", base + "r", "status", "deleted", "modification_date", 99));
        // Nothing is meant to change here, so the test sleeps briefly instead of awaiting.
        Thread.sleep(300);
        assertEquals("kept here", savedContent(base + "r"));
        // A tombstone dated 101, after the note's 100, deletes the note.
        controller.notes.syncNote(new JSONObject("url", base + "r", "status", "deleted", "modification_date", 101));
        await(() -> savedContent(base + "r") == null);
    }

    @Test
    public void notesUnderOldUrlsMoveToTheNewOnesByTheVersionTheyWereStoredWith() throws Exception {
        serve(new JSONObject());
        String old = server.baseUrl() + "notes/migraine-2019.tropo";
        String current = server.baseUrl() + "notes/heart-failure-2019.tropo";
        // Only the note stored with version "2.1" gets moved; the note stored with "3.5" keeps its
        // -2019 URL.
        store(new Note(old, "Migraine", null, "Triptans", 100, 100, "", "2.1", null),
                new Note(current, "Heart failure", null, "Stored by this version", 100, 100, "", "3.5", null));
        launch();
        // The migrated note moves to the URL without "-2019" and leaves nothing under the old one.
        await(() -> "Triptans".equals(savedContent(server.baseUrl() + "notes/migraine.tropo")));
        assertNull(savedContent(old));
        assertEquals("Stored by this version", savedContent(current));
        // Once migration is done, the app records the current version in its preferences.
        await(() -> "3.5".equals(controller.prefs().getString("notes_version", null)));

        Converter converter = controller.notes.getConverter();
        // getConversionMap picks the entry whose version key is the lowest one not below the given
        // version: "1.0" gets v 1, "1.2" falls to "1.5" and v 2, and "2.1", above every key, gets
        // null.
        JSONObject map = new JSONObject("1.0", new JSONObject("v", 1), "1.5", new JSONObject("v", 2), "2.0", new JSONObject("v", 3));
        assertEquals(1, converter.getConversionMap("1.0", map).get("v"));
        assertEquals(2, converter.getConversionMap("1.2", map).get("v"));
        assertNull(converter.getConversionMap("2.1", map));
    }
}
