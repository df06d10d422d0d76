/*
 * Runs a modal form for submitting a certificate with an optional photo. Each jump creates a
 * temporary image file and requests the navbar, form, provider and credit-type templates; the form
 * is rendered once the downloads finish. Fragment URLs from the web views update a shared JSON
 * form state and switch subviews, and "SendCertificate" posts that state plus the scaled photo as
 * a multipart upload on a background task. Camera or picker results pass through onActivityResult
 * to a scaling task, which then re-renders the form. Upload counts are kept in total in shared
 * preferences and per session, and the session count resets on launch notifications.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.io.MultipartUtility;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.MyCmeBankView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Passes its content type to the base controller, takes camera and picker results through
 * ActivityResultHandler, and takes back presses inside the modal through BackHandler.
 */
@TroposphereController
public class MyCmeBankController extends AsynchronousController<MyCmeBankView> implements ActivityResultHandler, BackHandler {
    /**
     * Both request codes are registered in init, passed to startActivityForResult, and checked
     * again in getInputStream to choose the image source.
     */
    private static final int RC_TAKE_PHOTO = 102;
    private static final int RC_SELECT_PHOTO = 101;

    /**
     * Null means no photo is attached: renderFormView then drops the thumbnail and the upload
     * sends no file part.
     */
    private String scaledPhotoPath;
    /**
     * A fresh temporary file is made on each jump, and the camera writes its full-size image into
     * it through EXTRA_OUTPUT.
     */
    private String originalPhotoPath;
    /**
     * The request code and intent are both kept because getInputStream must reopen the same source
     * twice, once to read bounds and once to decode.
     */
    private int resultRequestCode;
    private Intent resultIntent;
    private static final String PARAM_NAME_FILE = "file";
    private static final String PARAM_NAME_META = "meta";
    private String sendWsUrl;
    private int maxSize;
    /**
     * Appended as the "iC" query of the thumbnail URL, so each new scaled photo gets a URL that
     * differs from the previous one even when the file path is the same.
     */
    private int imageCounter;
    /**
     * Replaced whole by any form_state parameter in processUrl and changed by the selection
     * fragments; it is also the source of the upload's JSON body.
     */
    private JSONObject formState;
    /**
     * Set by onActivityResult so the launch notification that follows a return from the camera or
     * picker does not reset the session count.
     */
    private boolean blockSessionReset;
    /**
     * The total is loaded from preferences in init, and both counters are sent with the upload
     * notification.
     */
    private int uploadedTotal;
    private int uploadedThisSession;
	private static final String PREFERENCE_NAME = "bank";
	private static final String PREFERENCE_VALUE = "uploaded";

    public MyCmeBankController(NavigationManager navManager)
    {
        super(navManager, "application/x-troposphere-snapcertificate+json");
    }

    @Override
    protected void createView() {
        // The view is shown as a modal owned by this controller.
        view = new MyCmeBankView(TroposphereActivity.getActivity(), this);
        manager.getLayoutManager().setModal(view, this, true);

        Dialog modalDialog = manager.getLayoutManager().getModalDialog();
        // ADJUST_RESIZE makes the modal window shrink when the soft keyboard opens.
        modalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The thumbnail counter restarts with each newly created view.
        imageCounter = 0;
    }

    @Override
    protected void init() throws Exception {
        // Config lookups happen here rather than in the constructor because they depend on this
        // controller's address.
        sendWsUrl = Config.getURL(getAddress("send_ws"));
        maxSize = Config.getInt(getAddress("edit.max_size"));
        formState = new JSONObject();
        TroposphereActivity.getActivity().addActivityResultHandler(RC_TAKE_PHOTO, this);
        TroposphereActivity.getActivity().addActivityResultHandler(RC_SELECT_PHOTO, this);
        // Binding lets the annotated onStart receive the launch messages it lists.
        NotificationCenter.bind(this);
		// The stored total is needed so that the first successful upload can be detected when the
		// count reaches 1.
		uploadedTotal = getUploadedCertificateCount();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);

        // A link that fails checkLink is rejected with false, before any file is created or
        // request is queued.
        if (!checkLink(response)) {
            return false;
        }

        handleResources();
        return true;
    }

    /**
     * The photo paths are reset before any request is queued, and a failure to create the file is
     * rethrown unchecked, so the jump stops there.
     */
    public void handleResources() {
        try {
            scaledPhotoPath = null;
            originalPhotoPath = createImageFile(".jpg");
        } catch (IOException e) {
            Logger.error("image", e, PREFERENCE_NAME);
            throw new IllegalStateException("Unable to create image file.");
        }

        TroposphereActivity.getActivity().setModalBackHandler(this);

        // The navbar is optional: renderProviderView skips it when no "navbar" state exists. The
        // form, provider and credit-type URLs are always requested.
        String navbarUrl = (String)resources.search("navbar.template_url");
        if (navbarUrl != null) {
            addAsynchronousRequest(Utils.realUrl(navbarUrl, baseLocation), "navbar");
        }
        String formUrl = (String)resources.search("form.template_url");
        // Each request is keyed by a name that the render methods later read back through
        // getAsyncState.
        addAsynchronousRequest(Utils.realUrl(formUrl, baseLocation), "form");
        String providerUrl = (String)resources.search("recent_providers.template_url");
        addAsynchronousRequest(Utils.realUrl(providerUrl, baseLocation), "provider");
        String creditTypeUrl = (String)resources.search("credit_type.template_url");
        addAsynchronousRequest(Utils.realUrl(creditTypeUrl, baseLocation), "credit_type");
        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderFormView();
    }

    private void renderFormView() {
        AsyncState state = getAsyncState("form");
        String formTemplate = (String)state.value;

        if (scaledPhotoPath == null) {
            formState.remove("snap_certificate_thumb_path");
        } else
            formState.put("snap_certificate_thumb_path", "file://" + scaledPhotoPath + "?iC=" + imageCounter);

        // The template reads the form state through resources, so it must be put there before
        // rendering.
        resources.put("form_state", formState);

        String formHtml = renderTemplate(formTemplate, resources);
        // The template response's URL is the base URL, so relative links in the rendered HTML
        // resolve against it.
        view.getFormHtml().loadDataWithBaseUrl(state.response.getURL(), formHtml);
    }

    private void renderProviderView() {
        AsyncState state = getAsyncState("navbar");
        // Missing labels fall back to empty strings rather than failing.
        String backTitle = Config.opt(getAddress("lang.label.back"), "");
        String navbarTitle = Config.opt(getAddress("lang.label.provider"), "");
        if(state != null) {
            // The back button links to the "#Back" fragment, which processUrl handles by
            // re-rendering the form and going back.
            JSONObject navbarContext = new JSONObject(
                    "left_button", new JSONObject("url", "tropo://module/#Back", "label", backTitle),
                    "title", navbarTitle);

            String navbarHtml = renderTemplate((String)state.value, navbarContext);
            view.getProviderNavbar().loadDataWithBaseUrl(state.response.getURL(), navbarHtml);
        }

        // The provider list template also sees the current form state.
        resources.put("form_state", formState);
        AsyncState providerState = getAsyncState("provider");
        String formHtml = renderTemplate((String)providerState.value, resources);
        view.getProviderHtml().loadDataWithBaseUrl(providerState.response.getURL(), formHtml);
    }

    private void renderCreditTypeView() {
        AsyncState state = getAsyncState("credit_type");
        // Unlike the form, this template is rendered again each time the credit-type view opens,
        // so it reflects the latest form state.
        String formHtml = (String)state.value;
        resources.put("form_state", formState);
        view.getCreditTypeHtml().loadDataWithBaseUrl(state.response.getURL(), renderTemplate(formHtml, resources));
    }

    @Override
    public void processUrl(String url) {
        // Only URLs that carry a fragment are handled here; all others go to the base controller.
        String fragment = Utils.getFragmentWithoutParams(url);

        if (TextUtils.isEmpty(fragment)) {
            super.processUrl(url);
            return;
        }

        HashMap<String, String> params = Utils.parseParameters(url);

        String type = Utils.decode(params.get("type"));
        String name = Utils.decode(params.get("name"));
        // When present, the web view's form_state replaces the whole form state before the switch,
        // so every action sees the latest field values.
        String formState = params.get("form_state");

        if (!TextUtils.isEmpty(formState)) {
            formState = Utils.decode(formState);
            this.formState = new JSONObject(formState);
        }

        // Fragments that match no case are ignored.
        switch (fragment) {
            case "SendCertificate":
                // Each request starts a new upload task; the retry button in the error dialog does
                // the same.
                new HttpMultipartPost().execute();
                break;
            case "AddPhoto":
                showPhotoOptionDialog();
                break;
            case "CreditType":
                renderCreditTypeView();
                view.showCreditTypeView();
                break;
            case "SelectCreditType":
                if (!TextUtils.isEmpty(type)) {
                    this.formState.put("credit_type", type);
                    // The id is stored as a decoded string, and the upload later parses it to an
                    // int.
                    this.formState.put("credit_type_id", Utils.decode(params.get("id")));
                    renderFormView();
                    view.goBack();
                }
                break;
            case "SelectProvider":
                if (!TextUtils.isEmpty(name)) {
                    // setProvider stores the name, re-renders the form and goes back.
                    setProvider(name);
                }
                break;
            case "Provider":
                renderProviderView();
                view.showProviderView();
                break;
            case "Back":
                // Back copies an optional type and name into the state before returning to the
                // form.
                if (!TextUtils.isEmpty(type)) {
                    this.formState.put("credit_type", type);
                }

                if (!TextUtils.isEmpty(name)) {
                    this.formState.put("provider_name", name);
                }

                renderFormView();
                view.goBack();
                break;
            case "SaveProvider":
                String providerParam = params.get("name");
                if (!TextUtils.isEmpty(providerParam)) {
                    providerParam = Utils.decode(providerParam);
                    Environment env = Environment.getInstance();
                    JSONArray providers = env.search("persist.mycme_bank_providers", new JSONArray());
                    // The name is appended to the persisted list without checking for an existing
                    // entry, and the provider view is re-rendered so it shows the new entry.
                    providers.add(providerParam);
                    env.persist(new JSONObject("mycme_bank_providers", providers).toString());
                    renderProviderView();
                }

                break;
            case "Cancel":
                // The modal is removed before the cancel notification is posted; backPressed does
                // the same two steps in the opposite order.
                manager.getLayoutManager().removeModal();
                NotificationCenter.postNotification("bank.form_canceled");
                break;
        }
    }

    /**
     * Returns epoch milliseconds for the "completion_date" field in yyyy-MM-dd form, or the
     * current time if the field is empty or cannot be parsed. With autoFixTimeZone the date is
     * read as midnight GMT rather than midnight local time.
     */
    private long getCompletionDate(boolean autoFixTimeZone) {
        String completionDateString = formState.optString("completion_date");

        if (!TextUtils.isEmpty(completionDateString)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            if (autoFixTimeZone) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            try {
                Date completionDate = dateFormat.parse(completionDateString);
                return completionDate.getTime();
            } catch (ParseException ignored) {

            }
        }

        return System.currentTimeMillis();
    }

    /**
     * Shows a non-cancelable progress dialog, uploads on a background thread, and returns null on
     * success or the message to show on failure. onPostExecute then either closes the modal or
     * offers a retry.
     */
    private class HttpMultipartPost extends AsyncTask<Void, Integer, String> {
        private MultipartUtility multipartUtility;
        private Dialog dialog;
        private ProgressBar bar;
        /**
         * This is the progress denominator: the body length plus the image stream's available byte
         * count.
         */
        long totalSize;

        @Override
        protected void onPreExecute() {
            Context context = TroposphereActivity.getActivity();
            View view = LayoutInflater.from(context).inflate(R.layout.mycme_bank_progress_dialog, getParentView(), false);
            bar = (ProgressBar)view.findViewById(R.id.progress);
            bar.setMax(100);
            bar.setProgress(0);

            TextView textView = (TextView)view.findViewById(R.id.progress_label);

            textView.setText(Config.getString(getAddress("lang.label.progress_info")));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view).setCancelable(false);
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling stops the multipart transfer and closes the progress dialog.
            multipartUtility.cancel();
            dialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            int statusCode;
            String errorMessage = null;
            HttpURLConnection urlConnection = null;
            
            try {
                // Both the connect timeout and the read timeout are 60 seconds.
                int timeout = 60000;
                urlConnection = WebCache.openConnection(new URL(sendWsUrl));
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);

                multipartUtility = new MultipartUtility(new MultipartUtility.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Example: 5000 transferred of a totalSize of 20000 gives (5000 / 20000.0)
                        // × 100 = 25 percent.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                }, urlConnection, "UTF-8");

                // The body is built from a copy of the form state. The local thumbnail path is
                // removed because it is only for the on-screen preview, and the subscriber id is
                // added.
                JSONObject bodyJSON = new JSONObject(formState);

                bodyJSON.put("subscriber_id", Utils.getUserId(false));
                bodyJSON.remove("snap_certificate_thumb_path");

                // A non-numeric id makes parseInt throw, and the outer catch turns that into an
                // error status.
                int credit_type_id = Integer.parseInt(formState.getString("credit_type_id"));
                bodyJSON.put("credit_type_id", credit_type_id);

                // 43200 seconds is 12 hours, so the date is sent in seconds as noon GMT of the
                // chosen day. Midnight GMT in milliseconds, divided by 1000, plus 43200, gives
                // that value.
                long noon = 3600L * 12L;
                long completion_date = getCompletionDate(true) / 1000L + noon;
                bodyJSON.put("completion_date", completion_date);
                String body = bodyJSON.toString();
                totalSize = body.length();

                // No file part is added when no scaled photo exists.
                InputStream inputStream = getScaledImageInputStream();

                if (inputStream != null) {
                    totalSize += inputStream.available();
                    multipartUtility.addFilePart(PARAM_NAME_FILE, inputStream, "image/jpeg", PARAM_NAME_FILE);
                }

                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "Size: %d, body: %s", totalSize, body);
                }

                // The JSON metadata is added after any file part, and finish completes the request
                // before the status is read.
                multipartUtility.addFormField(PARAM_NAME_META, body, "application/json");
                multipartUtility.finish();
                statusCode = urlConnection.getResponseCode();
                
                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "StatusCode: %d", statusCode);
                }

                // Only 201 Created counts as success. The first-certificate notification fires
                // when the persisted total has just become 1.
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    publishProgress(100);
                    increaseUploadedCount();
					if (uploadedTotal == 1)
						NotificationCenter.postNotification("bank.first_certificate_uploaded");

                    NotificationCenter.postNotification("bank.certificate_uploaded", "certificates_uploaded_over_time", uploadedTotal, "certificates_uploaded_this_session", uploadedThisSession);
                    return null;
                }
                
                String message = null;
                try {
                    // For any other status the error body is read and logged. A failure to read it
                    // is only logged, and the message stays null.
                    byte[] data = Utils.readDataFromStream(urlConnection.getErrorStream());
                    message = new String(data);

                    if (Utils.isLoggingEnabled()) {
                        Logger.logf(TAG, "Error: %s", message);
                    }
                } catch (Exception e) {
                    Logger.error("", e,PREFERENCE_NAME);
                }

                // Only plain-text server errors are shown as they are
                String contentType = urlConnection.getContentType();
                // Any other content type, or a missing body, falls through to the configured
                // message for the status.
                if(contentType != null && contentType.equals("text/plain")) {
                    errorMessage = message;
                }

            } catch (Exception e) {
                // Status 450 marks "no internet". Other exceptions, including a failed parseInt,
                // are mapped to a code by WebCache.
                if ( !Utils.isInternetAvailable() ) {
                    statusCode = 450;
                } else {
                    statusCode = WebCache.getInstance().getErrorCode(e);
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            if(errorMessage == null) {
                // Example: status 404 looks up "lang.error.http.404"; if that key is missing,
                // "lang.error.http.other" is used.
                errorMessage = (String)Config.opt("lang.error.http." + statusCode);
                if(errorMessage == null)
                    errorMessage = Config.getString("lang.error.http.other");
            }

            return errorMessage;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            bar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // The progress dialog is closed in both outcomes before the result is shown.
            dialog.dismiss();
            Context context = TroposphereActivity.getActivity();

            if (errorMessage == null) {
                // On success a HUD message is shown, the modal closes and account data reload is
                // requested.
                manager.getLayoutManager().showHudMessage(null, Config.getString(getAddress("lang.label.send_success")));
                manager.getLayoutManager().removeModal();
                NotificationCenter.postNotification("haymarket.reload_account_data");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setMessage(Html.fromHtml(errorMessage))
                        .setPositiveButton(
                                Config.getString(getAddress("lang.label.try_again")),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The retry runs a new task, which rebuilds the body from
                                        // the form state as it is at that moment.
                                        new HttpMultipartPost().execute();
                                        dialog.dismiss();
                                    }
                                }
                        ).setNegativeButton(
                        Config.getString(getAddress("lang.label.cancel")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                )
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Both intents are checked for a handling app. When both exist the user chooses; when one
     * exists it starts directly; when neither exists nothing happens.
     */
    private void showPhotoOptionDialog() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        boolean hasSelectPictureFeature = photoPickerIntent.resolveActivity(activity.getPackageManager()) != null;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        boolean hasTakePictureFeature = takePictureIntent.resolveActivity(activity.getPackageManager()) != null;

        if (hasTakePictureFeature && hasSelectPictureFeature) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity());

            builder
                    .setPositiveButton(
                            Config.getString(getAddress("lang.label.take_photo")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dispatchTakePictureIntent();
                                }
                            })
                    .setNeutralButton(
                            Config.getString(getAddress("lang.label.choose_from_library")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dispatchSelectPictureIntent();
                                }
                            });

            AlertDialog dialog = builder.create();

            dialog.show();
        } else if (hasTakePictureFeature) {
            dispatchTakePictureIntent();
        } else if (hasSelectPictureFeature) {
            dispatchSelectPictureIntent();
        }
    }

    private void dispatchSelectPictureIntent() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        // The check is repeated so this method also works when called directly from the choice
        // dialog.
        if (photoPickerIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(photoPickerIntent, RC_SELECT_PHOTO);
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        TroposphereActivity activity = TroposphereActivity.getActivity();

        // The original path is null after cancelDownloadingResources, and in that case the camera
        // is not started.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null &&
                originalPhotoPath != null) {
            // The camera writes the full-size image to the temporary file, so onActivityResult
            // does not need the image data from the returned intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(originalPhotoPath)));
            activity.startActivityForResult(takePictureIntent, RC_TAKE_PHOTO);
        }
    }

    private String createImageFile(String ext) throws IOException {
        // File.createTempFile adds a unique part between this "JPEG_<timestamp>_" prefix and the
        // given suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;

        storageDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);

        // When the public Pictures directory does not exist, a fallback directory is used and
        // created if needed; failing to create it raises IOException.
        if (!storageDir.exists()) {
            storageDir = new File(Utils.getOldDatabaseDir());
            if (!storageDir.exists() && !storageDir.mkdirs()) {
                throw new IOException("Unable to create image file.");
            }
        }

        File image = File.createTempFile(
                imageFileName,
                ext,
                storageDir
        );

        return image.getAbsolutePath();
    }

    /**
     * Runs scaleImage at full, three-quarter and half size, stopping at the first attempt that
     * does not run out of memory. scaleImage catches ordinary exceptions itself, so a decode or
     * write failure still counts as done and leaves no photo attached, without the out-of-memory
     * alert.
     */
    private class ScaleTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean showOutOfMemoryError = true;
            float[] ratioArray = { 1.0f, 0.75f, 0.5f };

            for (float ratio : ratioArray) {
                try {
                    scaleImage(ratio);
                    showOutOfMemoryError = false;
                    break;
                } catch (OutOfMemoryError ignored) {

                }
            }

            // The counter advances even if every attempt failed.
            imageCounter++;

            if (!showOutOfMemoryError) {
                // The form is re-rendered only when some attempt finished without running out of
                // memory, so that the thumbnail appears or is dropped.
                renderFormView();
            }

            return showOutOfMemoryError;
        }

        @Override
        protected void onPostExecute(Boolean showOutOfMemoryError) {
            if (showOutOfMemoryError) {
                new AlertDialog.Builder(TroposphereActivity.getActivity())
                        .setTitle("Out of memory")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is set even for a cancelled result, because the app still returns from another
        // activity.
        blockSessionReset = true;
        // Only a successful result is stored and scaled; the stored request code tells
        // getInputStream where the image is.
        if (resultCode == android.app.Activity.RESULT_OK) {
            resultIntent = data;
            resultRequestCode = requestCode;
            new ScaleTask().execute();
        }
    }

    /**
     * Non-empty names are appended to the persisted provider list. setProvider is called in every
     * case, including with an empty name.
     */
    public void addProvider(String name) {
        if (!TextUtils.isEmpty(name)) {
            Environment env = Environment.getInstance();
            JSONArray providers = env.search("persist.mycme_bank_providers", new JSONArray());
            providers.add(name);
            env.persist(new JSONObject("mycme_bank_providers", providers).toString());
        }

        setProvider(name);
    }

    public void setProvider(String name) {
        formState.put("provider_name", name);
        renderFormView();
        view.goBack();
    }

    /**
     * With no view, the press goes to the navigation manager. Otherwise a subview goes back first,
     * and only the root form closes the modal and posts the cancel notification.
     */
    @Override
    public void backPressed() {
        if(view == null) {
            manager.backPressed();
        } else if (view.canGoBack()) {
            view.goBack();
        } else {
            NotificationCenter.postNotification("bank.form_canceled");
            manager.getLayoutManager().removeModal();
        }
    }

    /**
     * Example: with maxSize 1024 and a ratio of 0.75 the target is 768. A 3072×2304 photo gives
     * scaleFactor max(4, 3) = 4, so it is decoded at inSampleSize 4 and scaled to 768×576. A
     * 500×400 photo gives a factor below 1, so it is decoded at full size and not rescaled.
     */
    private void scaleImage(float scaleRatio) {
        float targetW = maxSize * scaleRatio;
        float targetH = maxSize * scaleRatio;

        try {
            // Each attempt replaces any earlier scaled file, so retries do not leave extra files
            // behind.
            if (scaledPhotoPath != null) {
                new File(scaledPhotoPath).delete();
            }
            scaledPhotoPath = createImageFile("_scaled.jpg");

            // Get the dimensions of the bitmap
            InputStream inputStream = getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, bmOptions);
            // The first stream is used up by the bounds pass, so the source is opened again for
            // the real decode.
            inputStream.close();
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "CurrentSize: %dx%d", photoW, photoH);
            }

            float scaleFactor = Math.max(photoW / targetW, photoH / targetH);

            // Decode the image file into a downsampled Bitmap
            bmOptions.inJustDecodeBounds = false;
            // Truncating to an int lets the decoder subsample roughly. A factor of 3.2 becomes 3,
            // which the decoder rounds down to 2, and createScaledBitmap then sets the exact size.
            bmOptions.inSampleSize = (int) scaleFactor;
            bmOptions.inPurgeable = true;

            inputStream = getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
            if (targetH < photoW) {
                if (Utils.isLoggingEnabled()) {
                    Logger.logf(TAG, "Scaling to: %dx%d", (int) (photoW / scaleFactor), (int) (photoH / scaleFactor));
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (photoW / scaleFactor), (int) (photoH / scaleFactor), true);
            }

            FileOutputStream out = new FileOutputStream(scaledPhotoPath);
            // The result is always written as JPEG at quality 80, even when no rescaling happened.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            inputStream.close();
        } catch (Exception e) {
            Logger.error("Problems", e,PREFERENCE_NAME);
            // A photo that can't be decoded or written is not attached.
            if (scaledPhotoPath != null) {
                new File(scaledPhotoPath).delete();
            }
            scaledPhotoPath = null;
        }
    }

    /**
     * Returns null when no photo is attached, and the upload then sends only the metadata.
     */
    private InputStream getScaledImageInputStream() throws FileNotFoundException {
        return scaledPhotoPath == null ? null : new FileInputStream(scaledPhotoPath);
    }

    private InputStream getInputStream() throws FileNotFoundException {
        InputStream inputStream = null;

        // Picker results are read through the content resolver from the returned URI, and camera
        // results from the original file. Any other code, such as -1 after clearResults, returns
        // null.
        if (resultRequestCode == RC_SELECT_PHOTO) {
            ContentResolver resolver = TroposphereActivity.getActivity().getContentResolver();
            Uri selectedImage = resultIntent.getData();
            inputStream = resolver.openInputStream(selectedImage);
        } else if (resultRequestCode == RC_TAKE_PHOTO){
            inputStream = new FileInputStream(originalPhotoPath);
        }

        return inputStream;
    }

    /**
     * Clears the photo state and form state and drops the view, so a later back press goes to the
     * navigation manager.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        clearResults();
        formState.clear();
        view = null;
    }

    private void clearResults() {
        if (originalPhotoPath != null) {
            // The paths are taken now, so a form reopened meanwhile keeps its new ones.
            final String original = originalPhotoPath, scaled = scaledPhotoPath;
            scaledPhotoPath = null;
            originalPhotoPath = null;
            // The files are deleted on a separate thread, so cancelling does not wait for file
            // I/O.
            new Thread() {
                @Override
                public void run() {
                    new File(original).delete();
                    if (scaled != null) {
                        new File(scaled).delete();
                    }
                }
            }.start();
        }

        // -1 matches neither request code, so getInputStream returns null until a new result
        // arrives.
        resultRequestCode = -1;
        resultIntent = null;
    }
	
	/**
	 * Returns 0 when nothing has been stored yet.
	 */
	private int getUploadedCertificateCount() {
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREFERENCE_VALUE, 0);
    }

	/**
	 * Called from the upload's background thread after a 201 response. apply writes the new total
	 * without waiting for the write to finish.
	 */
	private void increaseUploadedCount() {
        uploadedThisSession++;
        uploadedTotal++;
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREFERENCE_VALUE, uploadedTotal).apply();
    }

    /**
     * Receives both launch messages through the binding made in init; the flag keeps the session
     * count across a return from the camera or picker.
     */
    @NotificationMethod(
            messages = {"app.launch", "app.launch_from_background"}
    )
    public void onStart() {
        // Returning from the camera or picker keeps the current session
        if (blockSessionReset) {
            blockSessionReset = false;
        } else {
            uploadedThisSession = 0;
        }
    }
}
