/*
 * Shows the CME certificate for one course. handleResources takes the course id from the last
 * segment of baseUrl and queues three downloads: an error template, an options template and the
 * user's exam history. Once they arrive, resourcesDownloaded finds the matching exam record.
 * Before Lollipop it then shows the options page; otherwise it starts CertificateTask, which
 * downloads the PDF, saves it to app storage and renders its pages to bitmaps for the view. The
 * "email_certificate" action asks the server to mail the certificate and reports the outcome in a
 * dialog and through NotificationCenter. A "ViewCertificate" URL fragment runs the download again.
 */
package com.ralnotor.troposphere.core.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class MyCmeCertificateController extends BaseController<MyCmeCertificateView> {

    /**
     * A single fixed name, so each download overwrites the previously saved certificate.
     */
    private static final String CERTIFICATE_FILE_NAME = "certificate.pdf";
    /**
     * Compared against ExternalExamId or ActivityId in the exam history to pick the certificate.
     */
    private int courseId;
    /**
     * The matched exam-history record; null when no entry matches courseId.
     */
    private JSONObject certificate;

    public MyCmeCertificateController(NavigationManager navManager) {
        super(navManager, "application/x-mycme-certificate+json");
    }

    @Override
    protected void createView() {
        view = new MyCmeCertificateView(TroposphereActivity.getActivity(), this);
    }

    @Override
    public void handleResources() {
        // Example: a baseUrl ending in "/courses/123" gives 123. A non-numeric last segment throws
        // NumberFormatException.
        courseId = Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf('/') + 1));

        // Each download is stored under the key given here, and later steps read it back through
        // getAsyncState with the same key.
        String certErrorTemplateUrl = Utils.realUrl((String) Utils.getFromMap("certificate_error.template", resources), baseLocation);
        addAsynchronousRequest(certErrorTemplateUrl, "certificate_error");

        String optionsTemplateUrl = Utils.realUrl((String) Utils.getFromMap("certificate_options.template", resources), baseLocation);
        addAsynchronousRequest(optionsTemplateUrl, "options");

        // Fills the {{user_id}} placeholder before queueing. "anonymous" is the argument passed to
        // Utils.getUserId.
        String examHistoryDataUrl = ((String)resources.get("exam_history_data")).replace("{{user_id}}", Utils.getUserId("anonymous"));
        addAsynchronousRequest(examHistoryDataUrl, "exam_history");

        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // Must run before anything reads Certificate.CertificateURL, because it sets the
        // certificate field to this course's record.
        prepareExam();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            renderCertificateOptions();
        } else {
            String cert_url = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
            new CertificateTask().execute(cert_url);
        }

        // Asks the action bar, through an action URL, to show the "mail" button that leads to
        // handleAction.
        String showActionButtonUrl = Utils.createActionUrl("actionbar", "show_button", new JSONObject("name", "mail"));
        manager.handleUrl(showActionButtonUrl);
    }

    private void prepareExam() {
        // Picks the id field by IsExternalExam. Example: {IsExternalExam:true, ExternalExamId:77,
        // ActivityId:5} matches course 77, not 5; optInt gives 0 for a missing id.
        JSONArray exam_history = ((JSONObject)getAsyncState("exam_history").value).getJSONArray("ExamHistory");
        certificate = null; // not the certificate of a course opened before
        for(JSONObject exam:exam_history.toJSONList()) {
            int id = exam.optBoolean("IsExternalExam") ? exam.optInt("ExternalExamId"):exam.optInt("ActivityId");
            if(id==courseId) {
                certificate = exam;
                break;
            }
        }
    }

    private void renderCertificateOptions() {
        String template = (String) getAsyncState("options").value;
        String html = renderTemplate(template, null);
        view.getHtml().loadDataWithBaseUrl(baseLocation, html);
    }

    /**
     * Besides the base cancellation, tears down the view and clears the URLs and resources, but
     * only when a view exists.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();

        if (view != null) {
            resources = null;
            baseLocation = null;
            baseUrl = null;
            destroyView(view);
            view = null;
        }
    }

    /**
     * Shows the indicator and builds the template context: SubscriberId, plus ExternalExamId or
     * CourseId according to the record's IsExternalExam. It then renders email_certificate.url
     * with that context and sends the request through WebCache, whose callbacks hide the indicator
     * again.
     */
    private void emailCertificate() {
        view.showIndicator();
        HashMap<String, Object> context = new HashMap<>();
        context.put("SubscriberId", Utils.getUserId());

        String url = (String) resources.search("email_certificate.url");

        if(certificate.optBoolean("IsExternalExam")) {
            context.put("ExternalExamId", courseId);
        } else {
            context.put("CourseId", courseId);
        }

        String email_url = renderTemplate(url, context);

        CacheRequest request = new CacheRequest(email_url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFailed(CacheResponse response) {
                showErrorMessage();

                // Looks up a message by status code, so 404 reads "lang.error.http.404", and falls
                // back to "lang.error.http.other" when no entry exists.
                String error = (String) Config.opt("lang.error.http."+response.getStatusCode());
                if(error==null) {
                    error = Config.getString("lang.error.http.other");
                }
                NotificationCenter.postNotification("email_certificate.error", "error_message", error);
                // The view may have been destroyed by cancelDownloadingResources while the request
                // was running.
                if (view != null) {
                    view.hideIndicator();
                }
            }

            @Override
            public void requestFinished(CacheResponse response) {
                emailSuccessful(response);
                if (view != null) {
                    view.hideIndicator();
                }
            }
        });
        request.setTag(TAG);
        WebCache.getInstance().get(request);
    }

    private void showErrorMessage() {
        showDialog("error");
    }

    /**
     * Counts as success only when MessageCode is present and equal to 0. A missing code counts as
     * an error and reports MessageText.
     */
    private void emailSuccessful(CacheResponse response) {
        HashMap<String,Object> responseMap = Utils.jsonString2map(new String(response.getData()));
        Integer code = (Integer) Utils.getFromMap("MessageCode", responseMap);
        if(code!=null && code==0) {
            NotificationCenter.postNotification("email_certificate.success");
            showDialog("success");
        } else {
            NotificationCenter.postNotification("email_certificate.error", "error_message", responseMap.get("MessageText"));
            showDialog("error");
        }
    }

    /**
     * Shows nothing without a user license. The label ("success" or "error") picks the message,
     * and {{email_address}} is filled in only when the license holds an EmailAddress.
     */
    private void showDialog(String label) {
        HashMap<String, Object> license = Utils.getUserLicense();
        if(license!=null) {
            String title = Config.getString(getAddress("lang.label.email_certificate"));
            String msg = Config.getString(getAddress("lang.label.email_"+label));
            String email = (String) license.get("EmailAddress");
            if(email!=null) {
                msg = msg.replace("{{email_address}}", email);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity())
                    .setMessage(msg)
                    .setTitle(title)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void processUrl(String url) {
        // Only the "ViewCertificate" fragment is handled here, with its parameters stripped; every
        // other URL goes to the base class.
        String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            switch (fragment) {
                case "ViewCertificate":
                    // A PDF viewer must be installed before the download starts, on every Android
                    // version.
                    if (checkPDFSupport()) {
                        view.showIndicator();
                        String cert_url = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
                        new CertificateTask().execute(cert_url);
                        return;
                    } else {
                        showNoPDFSupport();
                        return;
                    }
            }
        }

        super.processUrl(url);
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener) {
        if (action.equals("email_certificate")) {
            emailCertificate();
        }
    }

    private void showNoPDFSupport() {
        String title = Config.getString(getAddress("lang.label.view_certificate"));
        String msg = Config.getString(getAddress("lang.text.no_pdf_application"));
        AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity())
                .setMessage(msg)
                .setTitle(title)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when at least one activity accepts ACTION_VIEW for "application/pdf" under
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean checkPDFSupport() {
        PackageManager packageManager = TroposphereActivity.getActivity().getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    @SuppressLint("deprecation")
    private static void saveCertificate(byte[] data) throws IOException {
        // Before Lollipop the file is opened by an external viewer; later versions render it in-app.
        int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE;
        // try-with-resources closes the stream even when the write fails; the IOException passes
        // to CertificateTask.
        try (FileOutputStream out = TroposphereActivity.getActivity().openFileOutput(CERTIFICATE_FILE_NAME, mode)) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * Hands the saved file to an external PDF viewer through a file URI. Only the pre-Lollipop
     * path calls it, when saveCertificate has written the file world-readable.
     */
    private static void showCertificate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri path = Uri.fromFile(TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME));
        intent.setDataAndType(path, "application/pdf");
        TroposphereActivity.getActivity().startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ArrayList<Bitmap> prepareCertificateForRender() throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME), ParcelFileDescriptor.MODE_READ_ONLY);
        // The renderer closes the descriptor with itself, also when a page fails.
        try (PdfRenderer renderer = new PdfRenderer(descriptor)) {
            final int pageCount = renderer.getPageCount();
            ArrayList<Bitmap> pages = new ArrayList<>(pageCount);
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next is opened.
                PdfRenderer.Page page = renderer.openPage(pageIndex);

                // Page size is in points and becomes the bitmap's pixel size. A 612×792 page makes
                // a 612×792 ARGB_8888 bitmap of 4 bytes per pixel, about 1.9 MB, and every page is
                // held in memory at once.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // With no clip and no transform, the whole page is scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                pages.add(bitmap);
                // close the page
                page.close();
            }

            return pages;
        }
    }

    /**
     * doInBackground runs on a worker thread and fetches the certificate with a blocking WebCache
     * call. It leaves either html (error template), pages (rendered PDF) or neither. onPostExecute
     * then shows them in that order of priority on the UI thread.
     */
    private class CertificateTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
        private String html;

        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            ArrayList<Bitmap> pages = null;
            String cert_url = params[0];
            // An empty URL, such as when no exam matched, is reported as status 599 without any
            // request.
            if (TextUtils.isEmpty(cert_url)) {
                showInErrorHandler(new CacheResponse(null, null, 599));
            } else {
                CacheResponse certResponse = WebCache.getInstance().get(cert_url);
                if (certResponse.getStatusCode() == 200) {
                    // A 200 response with JSON instead of a PDF means no certificate, so the
                    // stored certificate_error template is rendered.
                    if (certResponse.getContentType().equals("application/json")) {
                        AsynchronousController.AsyncState state = getAsyncState("certificate_error");
                        String template = (String) state.value;
                        html = renderTemplate(template, null);
                    } else {
                        try {
                            saveCertificate(certResponse.getData());
                            // Before Lollipop the external viewer opens the file and pages stays
                            // null, so onPostExecute falls through to showHtmlView.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                showCertificate();
                            } else {
                                pages = prepareCertificateForRender();
                            }
                        } catch (IOException e) {
                            Logger.error("Unable to save certificate", e);
                            // A save or render failure is reported with status 599.
                            certResponse.setErrorStatusCode(599);
                            showInErrorHandler(certResponse);
                        }
                    }
                } else {
                    showInErrorHandler(certResponse);
                }
            }
            return pages;
        }


        @Override
        protected void onPostExecute(ArrayList<Bitmap> pages) {
            // view is null when cancelDownloadingResources ran while the task was working, and
            // then the result is dropped.
            if (view != null) {
                if (html != null) {
                    view.getHtml().loadDataWithBaseUrl(baseLocation, html);
                } else if (pages != null) {
                    view.renderCertificate(pages);
                } else {
                    view.showHtmlView();
                }
                view.hideIndicator();
            }
        }
    }
}
