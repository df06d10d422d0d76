/*
 * Exercises the continuing-education course, lists, certificate bank and certificate screens under
 * Robolectric with native graphics, so pictures are really encoded and decoded. Each test starts
 * the content server and the activity and waits for the start page. It then drives screens through
 * URLs sent to the NavigationManager and through link taps imitated on web views. Loads finish on
 * other threads, so the tests poll with await until the expected HTML or view appears, instead of
 * settling once. The sign-in state lives in the Environment and is cleared after each test.
 * Uploads and e-mails the server received are read back from the lists CmeRoutes holds.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.StartApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.MyCmeBankView;
import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telvono.JSONObject;

import server.CmeRoutes;
import server.ContentServer;

/** The continuing-education screens, started from the start command's server and config. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCmeScreensTest {
    private ContentServer server;
    private TroposphereActivity activity;
    /**
     * Taken from the activity once; every navigation in these tests goes through it.
     */
    private NavigationManager manager;

    @Before
    public void start() throws Exception {
        server = StartApp.startServer();
        activity = Robolectric.buildActivity(com.ralnotor.troposphere.nursedhb2.TroposphereActivity.class).setup().get();
        manager = activity.getNavigationManager();
        // Setup counts as done only once the start page's HTML has been loaded into the current
        // screen.
        await(() -> main() != null && html(main().findViewById(R.id.html)).contains("Start page"));
    }

    @After
    public void stop() {
        // Writes a null login so that a user signed in by one test is signed out in the next.
        Environment.getInstance().persist("{\"ralnotor_login\": null}");
        server.stop();
    }

    /**
     * Polls up to 1000 times. Each round moves the main looper's clock on by 10 ms and sleeps 10
     * ms of real time so background threads can run, which gives roughly ten seconds at most. The
     * final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String html(WebView view) {
        // Gives an empty string for a missing view, or for one that has not loaded data yet. That
        // lets await conditions poll before the screen exists without throwing.
        return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** A link tapped in the web view. */
    private static void tap(WebView view, String url) {
        // Runs no looper work afterwards, so every caller awaits the effect of the tap itself.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private View main() {
        // The current screen, or null while main_content is empty.
        ViewGroup main = activity.findViewById(R.id.main_content);
        return main.getChildAt(0);
    }

    /** The course page's current web view. */
    private WebView page() {
        ViewGroup parent = main().findViewById(R.id.parent);
        // The course page stacks its web views in the parent container, and the last child is the
        // one in view. Null means no page has been added yet.
        return parent == null || parent.getChildCount() == 0 ? null : (WebView) parent.getChildAt(parent.getChildCount() - 1);
    }

    private WebView modalHtml() {
        // The html view of the modal dialog, which is where the sign-in page opens.
        return manager.getLayoutManager().getModalDialog().findViewById(R.id.html);
    }

    private String pageHtml() {
        return html(page());
    }

    private static void signIn(String user) {
        Environment.getInstance().persist("{\"ralnotor_login\": {\"user_id\": \"" + user + "\", \"user_data\": {\"EmailAddress\": \"" + user + "@example.org\"}}}");
    }

    @Test
    public void theCourseShowsItsPagesTakesAPollAndATestAndSavesTheCredits() throws Exception {
        manager.handleUrl(server.baseUrl() + "cme/course/1001");
        await(() -> pageHtml().contains("Dressing a wound"));
        // Nothing has been done yet, so the navbar's progress bar is drawn at width 0%.
        assertTrue(html(main().findViewById(R.id.navbar)).contains("width:0%"));
        // The rest of the page stays hidden until the poll is submitted.
        assertFalse(pageHtml().contains("Change the dressing"));

        tap(page(), "tropo://module/#SaveAnswer?content_id=1&question_id=121&answer_id=1");
        // The poll id follows the slash. The result lists each answer with its share, and it
        // reveals the rest of the page.
        tap(page(), "tropo://module/#SubmitPoll/12");
        await(() -> pageHtml().contains("Every day (100%)"));
        assertTrue(pageHtml().contains("Change the dressing"));

        tap(page(), "tropo://module/#Content/2");
        await(() -> pageHtml().contains("Post-test"));
        tap(page(), "tropo://module/#SaveAnswer?content_id=2&question_id=21&answer_id=1");
        // Question 22 takes several answers as a comma-separated list.
        tap(page(), "tropo://module/#SaveAnswer?content_id=2&question_id=22&answer_ids=1,2");
        tap(page(), "tropo://module/#SubmitTest");
        await(() -> pageHtml().contains("You passed with 100%."));

        tap(page(), "tropo://module/#CourseComplete");
        await(() -> pageHtml().contains("Claim 1.5 CE credits"));
        // The user signs in only just before the claim, so the credits go to nurse1. The exam
        // history cached for nurse1 then holds course 1001.
        signIn("nurse1");
        tap(page(), "tropo://module/#ClaimCredits?credits=1.5&activity_accrediting_id=A-77");
        await(() -> html(main().findViewById(R.id.html)).contains("Exam history"));
        assertTrue(WebCache.getInstance().get(server.baseUrl() + "cme/exam_history/nurse1").getStringValue().contains("\"ActivityId\":1001"));
    }

    @Test
    public void aReopenedCourseSendsBackAnIncompleteTestGradesAFailAndAsksASignedOutUserForTheProfile() throws Exception {
        manager.handleUrl(server.baseUrl() + "cme/course/1001");
        await(() -> pageHtml().contains("Dressing a wound"));
        // Leaving and reopening the course means the later answers work on a course that was
        // loaded again.
        activity.onBackPressed();
        await(() -> html(main().findViewById(R.id.html)).contains("Start page"));
        manager.handleUrl(server.baseUrl() + "cme/course/1001");
        await(() -> pageHtml().contains("Dressing a wound"));

        tap(page(), "tropo://module/#Content/2");
        await(() -> pageHtml().contains("Post-test"));
        tap(page(), "tropo://module/#SaveAnswer?content_id=2&question_id=21&answer_id=2");
        tap(page(), "tropo://module/#SubmitTest");
        // Submitting with question 22 unanswered grades nothing and asks for an answer.
        await(() -> pageHtml().contains("Choose an answer."));
        tap(page(), "tropo://module/#SaveAnswer?content_id=2&question_id=22&answer_ids=3");
        tap(page(), "tropo://module/#SubmitTest");
        // A wrong answer to each question scores 0%, and the page then lists the correct answers.
        await(() -> pageHtml().contains("You scored 0%. Try again."));
        assertTrue(pageHtml().contains("Correct: When it is wet, When it is loose"));

        // The #CourseComplete fragment opens the course directly on its completion page.
        manager.handleUrl(server.baseUrl() + "cme/course/1001#CourseComplete");
        await(() -> pageHtml().contains("Claim 1.5 CE credits"));
        // No user is signed in here, so claiming shows the incomplete-profile layout instead of
        // the exam history.
        tap(page(), "tropo://module/#ClaimCredits?credits=1.5&activity_accrediting_id=A-77");
        await(() -> html(main().findViewById(R.id.incompleteHtml)).contains("Complete your profile"));
        assertEquals(View.VISIBLE, main().findViewById(R.id.incompleteLayout).getVisibility());

        tap(page(), "tropo://module/#ClaimCredits?credits=none&activity_accrediting_id=A-77"); // refused
        activity.onBackPressed(); // back to the course's first page, then to the start page, before the answer comes
        activity.onBackPressed();
        await(() -> html(main().findViewById(R.id.html)).contains("Start page"));
        // Runs what is left, so the late answer to the refused claim arrives after the course has
        // been left; the test passes only if nothing throws.
        StartApp.settle();
    }

    private CacheResponse action(String name, JSONObject params) throws Exception {
        // Runs a mycmecourse action through the cache and waits for its response. The one-element
        // array carries the response out of the callback.
        CacheResponse[] answer = new CacheResponse[1];
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("mycmecourse", name, params), new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer[0] = response;
            }
        }));
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** An action that answers nothing, run now. */
    private void run(String name, JSONObject params) {
        manager.handleUrl(Utils.createActionUrl("mycmecourse", name, params));
        // idle runs the queued main-looper work without moving the clock, so the action's effect
        // is in place before the next call reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCourseActionsAnswerFromTheStoredListsAndProgress() throws Exception {
        manager.handleUrl(server.baseUrl() + "cme/course/1001");
        await(() -> pageHtml().contains("Dressing a wound"));
        tap(page(), "tropo://module/#Content/2");
        await(() -> pageHtml().contains("Post-test"));
        tap(page(), "tropo://module/#Exit");
        await(() -> html(main().findViewById(R.id.html)).contains("Start page"));

        // Opening the post-test and then exiting leaves the course saved at 50% progress, both in
        // get_progress and in the in-progress list.
        assertEquals(50, action("get_progress", new JSONObject("course_id", 1001)).getResources().getInt("progress"));
        JSONObject lists = action("get_my_lists", null).getResources();
        assertEquals(50, lists.searchInt("in_progress[0].Progress.Amount").intValue());
        // Joining both lists into one string checks in a single assert that both are empty JSON
        // arrays.
        assertEquals("[][]", lists.get("bookmarked") + "" + lists.get("paid"));

        run("add_bookmark", new JSONObject("course", new JSONObject("Id", 1001)));
        assertEquals(1001, action("get_my_lists", null).getResources().searchInt("bookmarked[0].Id").intValue());
        // Registering signs in: the bookmark moves to the user's lists, paid ones come from the user data.
        manager.handleUrl(server.baseUrl() + "account/signin.login", true);
        await(() -> html(modalHtml()).contains("Sign in"));
        // Register carries both the registration JSON and the login JSON, URL-encoded in the
        // query. Once it finishes, a user id is stored.
        tap(modalHtml(), server.baseUrl() + "account/signin.html#Register?registration_json=" + Utils.encode("{\"email\": \"dee@example.com\", \"password\": \"pw\"}")
                + "&login_json=" + Utils.encode("{\"email\": \"dee@example.com\", \"password\": \"pw\"}"));
        await(() -> Utils.getUserId() != null);
        lists = action("get_my_lists", null).getResources();
        assertEquals(1001, lists.searchInt("bookmarked[0].Id").intValue());
        // After sign-in, the paid list is the one derived from the signed-in user's license.
        assertEquals(Utils.getPaidActivities(Utils.getUserLicense()), lists.get("paid"));
        run("remove_from_bookmarks", new JSONObject("id", 1001));
        run("remove_from_in_progress", new JSONObject("id", 1001));
        lists = action("get_my_lists", null).getResources();
        assertEquals("[][]", lists.get("bookmarked").toString() + lists.get("in_progress"));

        // process fetches the course named by data_url and returns it, parsed, as the response
        // value rather than as resources.
        JSONObject course = (JSONObject) action("process", new JSONObject("data_url", server.baseUrl() + "cme/course/1001")).value;
        assertTrue(course.searchBoolean("Contents[1].IsPostTest"));
        assertTrue(course.searchString("Overview.PublishDateFormatted").contains("2024"));
    }

    /** The bank form in the modal. */
    private MyCmeBankView bank() {
        ViewGroup modal = manager.getLayoutManager().getModalDialog().findViewById(android.R.id.content);
        // The bank form sits as the first child of the first child of the modal's content frame.
        // Any other view there gives null.
        View view = ((ViewGroup) modal.getChildAt(0)).getChildAt(0);
        return view instanceof MyCmeBankView ? (MyCmeBankView) view : null;
    }

    private void openBank() throws Exception {
        manager.handleUrl(server.baseUrl() + "cme/bank/form");
        await(() -> bank() != null && html(bank().getFormHtml()).contains("Add a certificate"));
    }

    private static String formState(String provider) {
        // Builds a SendCertificate link that holds the form's fields as URL-encoded JSON. Passing
        // an empty provider name makes the send get refused with a message.
        return "tropo://module/#SendCertificate?form_state=" + Utils.encode(new JSONObject("provider_name", provider,
                "credit_type", "CE", "credit_type_id", "1", "completion_date", "2024-05-01").toString());
    }

    /** Taps the form's Add a photo and answers the camera with the picture's bytes. */
    private void takePhoto(byte[] picture) throws Exception {
        tap(bank().getFormHtml(), "tropo://module/#AddPhoto");
        // No camera runs. The test reads the intent that was started, writes the bytes to the file
        // named by EXTRA_OUTPUT, and answers RESULT_OK with no data, so the picture is reachable
        // only through that file.
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        Files.write(Paths.get(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), picture);
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
    }

    @Test
    public void aCertificateWithAPhotoFromTheCameraAndOneWithoutUploadAsMultipart() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openBank();

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A blank 2048 by 1536 JPEG. The uploaded copy is expected to be 1024 wide, half the width
        // of the one taken.
        Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        takePhoto(photo.toByteArray());
        await(() -> html(bank().getFormHtml()).contains("Change the photo"));

        tap(bank().getFormHtml(), formState("Sample CE provider"));
        // The progress dialog opened by the send stays up until the "Certificate sent" toast. It
        // then closes with its bar at 100, and the modal closes too.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        await(() -> "Certificate sent".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
        assertFalse(manager.getLayoutManager().getModalDialog().isShowing());
        CmeRoutes.Upload upload = CmeRoutes.UPLOADS.get(0);
        // The completion date, given as a string in the form, reaches the upload's metadata as a
        // number, and credit_type_id arrives as the integer 1 rather than the string "1".
        assertEquals(1714564800L, ((Number) upload.meta.get("completion_date")).longValue());
        assertEquals(1, upload.meta.get("credit_type_id"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the picture's size is read and no pixels are decoded.
        BitmapFactory.decodeByteArray(upload.file, 0, upload.file.length, size);
        assertEquals(1024, size.outWidth);

        openBank();
        tap(bank().getFormHtml(), formState("Sample CE provider"));
        await(() -> CmeRoutes.UPLOADS.size() == 2);
        // Without a photo, the second upload carries no file.
        assertEquals(null, CmeRoutes.UPLOADS.get(1).file);

        // The next openBank runs only after the modal from the second upload has closed.
        await(() -> !manager.getLayoutManager().getModalDialog().isShowing());
        openBank(); // a picture that can't be decoded is not attached
        // Keeps the data object loaded before the bad photo, so the wait can spot a reload by
        // identity.
        Object shown = shadowOf(bank().getFormHtml()).getLastLoadDataWithBaseURL();
        takePhoto("not a photo".getBytes());
        await(() -> shadowOf(bank().getFormHtml()).getLastLoadDataWithBaseURL() != shown);
        assertFalse(html(bank().getFormHtml()).contains("Change the photo"));
    }

    @Test
    public void anUploadTheServerRefusesShowsItsMessageWithTryAgain() throws Exception {
        openBank();
        tap(bank().getFormHtml(), formState(""));
        // A refused upload shows its message in an alert while the modal stays open, and no upload
        // is recorded.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Choose the provider.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(manager.getLayoutManager().getModalDialog().isShowing());
        assertTrue(CmeRoutes.UPLOADS.isEmpty());
    }

    @Test
    public void theCertificateShowsAndIsEmailedAndASignedOutUserIsAskedToSignIn() throws Exception {
        manager.handleUrl(server.baseUrl() + "cme/certificate/900");
        // While signed out, the certificate screen is only a TextView holding the message.
        await(() -> main() instanceof TextView && ((TextView) main()).getText().toString().equals("Sign in first."));

        signIn("nurse1");
        manager.handleUrl(server.baseUrl() + "cme/certificate/900");
        await(() -> main() instanceof MyCmeCertificateView && main().findViewById(R.id.certificate).getVisibility() == View.VISIBLE);
        // Once signed in, the certificate container is visible and holds one view, and the html
        // view is hidden.
        assertEquals(View.GONE, main().findViewById(R.id.html).getVisibility());
        assertEquals(1, ((ViewGroup) main().findViewById(R.id.certificate)).getChildCount());

        // The Mail button is added to the bar after the certificate loads. StartApp.barView finds
        // it by its label.
        await(() -> StartApp.barView(activity, "Mail") != null);
        StartApp.barView(activity, "Mail").performClick();
        // The server records each mail request as the user id and the certificate id, separated by
        // a space.
        await(() -> CmeRoutes.EMAILS.contains("nurse1 900") && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The certificate was sent to nurse1@example.org.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        manager.handleUrl(server.baseUrl() + "cme/certificate/901"); // no exam, so no certificate URL
        await(() -> main() instanceof TextView && ((TextView) main()).getText().toString().equals("The page could not be loaded."));
        manager.handleUrl(server.baseUrl() + "start.html");
        // Leaving for the start page removes the Mail button from the bar.
        await(() -> StartApp.barView(activity, "Mail") == null);
    }
}
