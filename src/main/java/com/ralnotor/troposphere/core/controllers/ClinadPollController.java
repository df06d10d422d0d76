/*
 * Runs a poll (exam) modal whose navbar and content are rendered from downloaded HTML templates
 * against the resources JSON. Answers arrive as "#SaveAnswer" URLs from the web content and
 * processUrl routes them to updateState, which marks selections directly inside the poll object;
 * "#SubmitPoll" posts that object and "#Done" closes the modal. When the base URL contains
 * "#ShowResults", a results request is added and its response is merged into the poll, as is the
 * response to a submission, before the content is rendered again. The content template response in
 * responseMap is reused for every later render, including error pages.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.ClinadPollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

public class ClinadPollController extends BaseController<ClinadPollView> {
    private String navbarTemplateUrl;
    private String contentTemplateUrl;
    private String resultsUrl;
    private String doneLabel;
    private String submitUrl;

    /**
     * The "Exam" object from resources; updateState changes it in place and submitPoll sends it as
     * is.
     */
    private JSONObject poll;
    /**
     * Reset on each resource load to progress 0 and empty answers and content.
     */
    private JSONObject state;

    public ClinadPollController(NavigationManager navManager) {
        super(navManager, "application/x-clinad-poll+json");
    }

    @Override
    public void init() throws Exception {
        state = new JSONObject();
        doneLabel = Config.getString(getAddress("lang.label.done"));
        submitUrl = Config.getURL(getAddress("submit_url"));

        navbarTemplateUrl = Config.getURL(getAddress("nav_bar.template"));
        contentTemplateUrl = Config.getURL(getAddress("poll_content.template"));
    }

    @Override
    protected void createView() {
        view = new ClinadPollView(TroposphereActivity.getActivity(), this);
    }

    @Override
    protected void handleResources() {
        // Questions in this object hold the Id, Type and Answers fields that updateState and
        // showResults walk.
        poll = resources.optJSONObject("Exam");
        addAsynchronousRequest(navbarTemplateUrl, "navbar");
        addAsynchronousRequest(contentTemplateUrl, "content");

        resultsUrl = null;
        // Results mode: the results URL template is filled with the user and slideshow ids and
        // fetched alongside the templates.
        if (baseUrl.contains("#ShowResults")) {
            String userId = Utils.getUserId();
            String url = Config.getString(getAddress("results_url"));
            JSONObject dict = new JSONObject("subscriber_id", userId, "slideshow_id", resources.get("Id"));
            url = renderTemplate(url, dict);
            resultsUrl = url;
            addAsynchronousRequest(url, "results");
        }

        state.clear();
        state.put("progress", 0);
        state.put("answers", new JSONObject());
        state.put("content", new JSONObject());

        // The Done button's URL is caught by processUrl, which closes the modal.
        JSONObject right_button = new JSONObject("label", doneLabel, "url", "tropo://module/#Done");
        resources.put("right_button", right_button);
        downloadAdditionalResources();
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        String url = response.getURL();
        // The navbar is rendered as soon as its template arrives, without waiting for the other
        // downloads.
        if (url.equals(navbarTemplateUrl)) {
            String navbar_html = renderTemplate(response.getStringValue(), resources);
            view.getNavbar().loadDataWithBaseUrl(navbarTemplateUrl, navbar_html);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        if (resultsUrl != null) {
            CacheResponse resultResponse = responseMap.get(resultsUrl);
            JSONObject data = resultResponse.getResources();
            Integer message_code = data.searchInt("Message.MessageCode", null);
            // Codes 0 and above or -2 count as valid results; any other code leaves the content
            // unrendered.
            if (message_code != null && (message_code >= 0 || message_code == -2)) {
                showResults(data, message_code);
            }
        } else {
            // Normal mode renders the poll content once all downloads are finished.
            String content_html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
            view.getHtmlView().loadDataWithBaseUrl(contentTemplateUrl, content_html);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Clearing poll and resources makes later submit, error and result calls skip their work,
        // since each checks view first.
        if (view != null) {
            destroyView(view);
            view = null;
            poll = null;
            resultsUrl = null;
            resources = null;
        }
    }

    private void updateState(String url) {
        HashMap<String, String> params = Utils.parseParameters(url);
        Object val = null;
        boolean empty_string = false;

        // Parameters are checked in order answer_text, answer_ids, answer_id; only the first
        // present one is used.
        if (params.get("answer_text") != null) {
            val = params.get("answer_text");
            empty_string = (((String)val).length() == 0);
        } else if (params.get("answer_ids") != null) {
            String param = params.get("answer_ids");
            empty_string = (param.length() == 0);
            if (!empty_string) {
                // A list such as "3, 5" becomes [3, 5]; each id is trimmed before parsing.
                String[] arr = param.split(",");
                ArrayList<Integer> intArray = new ArrayList<Integer>(arr.length);
                val = intArray;
                for (String idText : arr) {
                    intArray.add(Integer.parseInt(idText.trim()));
                }
            }
        } else if (params.get("answer_id") != null) {
            String param = params.get("answer_id");
            empty_string = (param.length() == 0);
            if (!empty_string) {
                val = Integer.parseInt(param.trim());
            }
        }

        // Empty or absent answers leave the poll unchanged, so clearing a field never erases an
        // earlier answer.
        if (empty_string || val == null) {
            return;
        }
        int question_id = Integer.parseInt(params.get("question_id").trim());

        ArrayList<HashMap<String, Object>> questions = (ArrayList<HashMap<String, Object>>)poll.get("Questions");
        HashMap<String, Object> q = null;
        // Finds the question whose Id equals question_id; an unknown id exits without change.
        for (HashMap<String, Object> qd : questions) {
            if ((Integer)qd.get("Id") == question_id) {
                q = qd;
                break;
            }
        }
        if (q == null) {
            return;
        }
        String type = (String)q.get("Type");

        // Multi Select marks each answer selected exactly when its Id is in the list, e.g. [3, 5]
        // selects 3 and 5 and clears all others.
        if (type.equals("Multi Select")) {
            ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>)q.get("Answers");
            for (HashMap<String, Object> ans : answers) {
                boolean isSelected = (((ArrayList<Integer>)val).indexOf(ans.get("Id")) >= 0);
                ans.put("IsSelected", isSelected);
            }
        } else if (type.equals("Single Select")) {
            // Single Select selects only the answer whose Id matches and clears the rest.
            ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>)q.get("Answers");
            int ans_val = (Integer)val;
            for (HashMap<String, Object> ans : answers) {
                ans.put("IsSelected", ((Integer)ans.get("Id")) == ans_val);
            }
        }
        if (type.equals("Textbox")) {
            q.put("AnswerText", val);
        }
    }

    private synchronized void submitPoll() {
        if (view != null) {
            Integer pid = Config.getInt(getAddress("publication_id"));
            // The poll as edited by updateState is what gets submitted.
            JSONObject submission = new JSONObject("Id", resources.get("Id"), "PublicationId", pid, "SubscriberId", Utils.getUserId(false), "Exam", poll);
            view.showIndicator();

            CacheRequest postRequest = new CacheRequest(submitUrl, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    JSONObject data = response.getResources();
                    Integer message_code = data.searchInt("Message.MessageCode");
                    // The same success test as in results mode; any other code or a missing code
                    // shows the error page.
                    if (message_code != null && (message_code >= 0 || message_code == -2)) {
                        showResults(data, message_code);
                    } else {
                        displayError();
                    }
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    displayError();
                }
            }, submission.toString().getBytes(), "application/json; charset=utf-8");
            WebCache.getInstance().get(postRequest);
        }
    }

    private void displayError() {
        if (view != null) {
            if (!Utils.isInternetAvailable()) {
                // The flag picks the no-internet or generic error page in the content template.
                resources.put("poll_no_internet", true);
            } else {
                resources.put("poll_error", true);
            }
            String html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
            view.getHtmlView().loadDataWithBaseUrl(contentTemplateUrl, html);
            // Flags are removed right after rendering so later renders do not show the error
            // again.
            resources.remove("poll_error");
            resources.remove("poll_no_internet");
        }
    }

    private synchronized void showResults(JSONObject data, int message_code) {
        if (view != null) {
            JSONObject resp = data.optJSONObject("Exam");
            // A top-level Exam marks a submission response and posts completion; a results-mode
            // response nests it under SlideShow.Exam.
            if (resp != null) {
                NotificationCenter.postNotification("clinad_poll.completed");
            } else {
                resp = data.searchJSONObject("SlideShow.Exam");
            }
            JSONArray questions = poll.getJSONArray("Questions");
            for (int i = 0; i < questions.size(); ++i) {
                JSONArray answers = questions.getJSONObject(i).getJSONArray("Answers");
                for (int j = 0; j < answers.size(); ++j) {
                    JSONObject ans = answers.getJSONObject(j);
                    // Answers are matched by position, so answer j of question i takes its
                    // Percentage and AnswerResponses from the same indices in the response.
                    JSONObject ans_r = resp.searchJSONObject(Utils.format("Questions[%d].Answers[%d]", i, j));
                    Object percentage = ans_r.get("Percentage");
                    if (percentage != null) {
                        ans.put("Percentage", percentage);
                    }
                    Object answerResponses = ans_r.get("AnswerResponses");
                    if (answerResponses != null) {
                        ans.put("AnswerResponses", answerResponses);
                    }
                }
            }
            // Only codes 0 and -2 mark the exam completed; other non-negative codes show figures
            // without that flag.
            if (message_code == 0 || message_code == -2) {
                poll.put("IsExamCompleted", true);
            }
            String content_html = renderTemplate(responseMap.get(contentTemplateUrl).getStringValue(), resources);
            view.getHtmlView().loadDataWithBaseUrl(contentTemplateUrl, content_html);
        }
    }

    @Override
    public void processUrl(String url) {
        // Fragments from the page are checked in this order; anything else goes to the base
        // controller.
        if (url.contains("#Done")) {
            manager.getLayoutManager().removeModal();
        } else if (url.contains("#SubmitPoll")) {
            submitPoll();
        } else if (url.contains("#SaveAnswer")) {
            updateState(url);
        } else {
            super.processUrl(url);
        }
    }
}
