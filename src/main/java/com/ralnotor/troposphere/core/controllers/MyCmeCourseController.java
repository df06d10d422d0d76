/*
 * Drives the screen for a single course. It downloads HTML templates, renders each course content
 * (material pages, tests, polls, the completion page) into web views, and reacts to the
 * hash-marked URLs those pages load, which processUrl dispatches. Progress and answers live in
 * jumpState, a per-user, per-course JSON object saved to local storage, while template_context
 * carries the font settings and navbar progress shared by every render. The order is fixed: init
 * resolves the template URLs, handleResources loads the saved state and queues the downloads, and
 * resourcesDownloaded renders the first page, since rendering reads templates from responseMap.
 * Submissions go to the course's PostBackUrl and their replies are merged into the content before
 * it is rendered again; credit claims, user lists, counters in SharedPreferences and actions from
 * other modules are handled here too.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.MyCmeUtils;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;
import com.ralnotor.troposphere.views.PopoverView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telvono.JSONArray;
import org.telvono.JSONException;
import org.telvono.JSONObject;

/**
 * The view is an IndicatorContainer, so page loads can show and hide a loading indicator on it,
 * and the attach-state listener lets a detach from the window call saveState.
 */
@TroposphereController
public class MyCmeCourseController extends BaseController<IndicatorContainer>
        implements View.OnAttachStateChangeListener {

	/**
	 * Key in the course SharedPreferences under which one JSON object maps each user id to that
	 * user's exams_passed, exams_failed and courses_completed counters.
	 */
	private static final String USER_DATA_PREF = "user_attempts";

    /**
     * Modal shown when a credit claim reports an incomplete profile; it holds the profile page and
     * its own navigation bar, and the #CloseIncompleteProfile and #SuccessfulProfileUpdate URLs
     * hide it again.
     */
    private ModalLayout incompleteProfileLayout;
	private HtmlView incompleteProfileView;
	
	/**
	 * Current content page. switchHtml replaces it with a new view for most page changes, so a
	 * reference kept across a page change points at a removed view; the delayed scroll task in
	 * switchHtml reads the field when it runs, so it acts on whichever view is current then.
	 */
	private HtmlView htmlView;
	
	/**
	 * Names of the per-user lists in local storage; each is the last path segment of its list URL,
	 * and copyCourses walks all three.
	 */
	public static final String PAID_LIST = "paid";
	public static final String BOOKMARKED_LIST = "bookmarked";
	public static final String IN_PROGRESS_LIST = "in_progress";
	
	private HtmlView navbarView;
    private HtmlView bottomBarView;
    /**
     * One popover shared by the font and table-of-contents menus; whichever renders last fills its
     * HtmlView, and every handled URL other than #SetFont hides it first.
     */
    private PopoverView popoverView;
	private HtmlView incompleteProfileNavbarView;
	
	/**
	 * Template URLs resolved in init. They are also the keys of responseMap, so renderFromURL
	 * works only for a URL that was queued in handleResources and has finished downloading.
	 */
	private String navbarTemplateUrl;
	private String activityTemplateUrl;
    private String bottomBarTemplateUrl;
	private String testTemplateUrl;
	private String courseCompleteTemplateUrl;
	private String fontTemplateUrl;
	private String tocTemplateUrl;
	/**
	 * Rendered by claimCredits(String) and reused unchanged by the no-argument claimCredits, which
	 * a successful profile update calls again.
	 */
	private String claimCreditsUrl;
	/**
	 * Read from the submitted content before posting; after an accepted submission of a type other
	 * than Post-Test or Material, it either contains #CourseComplete or ends in the id of the next
	 * content.
	 */
	private String nextUrl;

	/**
	 * Id of the shown content, with two sentinels: -2 means resume the saved content or show the
	 * first one, and -1 means the course-complete page.
	 */
	private int content_id;
	/**
	 * Vertical offset to restore once the next page finishes loading; the delayed task in
	 * switchHtml applies it and resets it to 0, unless an anchor is pending.
	 */
	private int scroll_pos;
	
	/**
	 * Stays false until resourcesDownloaded has rendered the first content, so saveState writes
	 * nothing before then.
	 */
	private boolean saveState;
	
	/**
	 * Shared render context: holds the font entry from loadFontSettings and the Progress entry
	 * from renderNavigationBar; its font is copied into every content before rendering.
	 */
	private JSONObject template_context;
	/**
	 * Content being submitted; submitTest sets it and submitTestFinished merges the server reply
	 * into it.
	 */
	private JSONObject current_content;
	/**
	 * Last content rendered by updateContent; renderPostTestError renders it again with an error
	 * flag that it sets and then removes.
	 */
	private JSONObject last_rendering_content;
	/**
	 * Fragment taken from a #Content/<id>/<anchor> URL, applied once the page has loaded and then
	 * cleared.
	 */
	private String anchor;

	private String incompleteNavbarUrl;
	/**
	 * Id of the course resources, set in handleResources; it names the state file and goes into
	 * submissions, credit claims and list lookups.
	 */
	private int courseId;
	
	/**
	 * Registers with the navigation manager for the course content type given here.
	 */
	public MyCmeCourseController(NavigationManager manager) {
		super(manager, "application/x-mycme-course+json");
	}
	
	@Override
	public void init() throws Exception {
		template_context = new JSONObject();
		
		NotificationCenter.bind(this);
		
		navbarTemplateUrl = Config.getURL(getAddress("nav_bar.template"));
		incompleteNavbarUrl = Config.getURL(getAddress("incomplete_profile_navbar.template"));
		fontTemplateUrl = Config.getURL(getAddress("font.template"));
        // Optional, read with Config.opt: when empty nothing is queued for the bottom bar,
        // getAsyncState returns null for it and updateContent keeps the bar hidden.
        bottomBarTemplateUrl = (String) Config.opt(getAddress("bottom_bar.template"));
		activityTemplateUrl = Config.getURL(getAddress("activity.template"));
		testTemplateUrl = Config.getURL(getAddress("test.template"));
		courseCompleteTemplateUrl = Config.getURL(getAddress("course_complete.template"));
		tocTemplateUrl = Config.getURL(getAddress("table_of_contents.template"));
	}
	
	@Override
	protected void createView() {
		if (view != null) {
			destroyView(view);
		}
		this.view  = (IndicatorContainer) TroposphereActivity.getActivity().getLayoutInflater().inflate(
			R.layout.course, getParentView(), false);
        view.addOnAttachStateChangeListener(this);

		view.setBackgroundColor(Color.WHITE);
		
		navbarView = (HtmlView) view.findViewById(R.id.navbar);
		navbarView.setController(this);
		navbarView.setScrollEnabled(false);

        bottomBarView = (HtmlView) view.findViewById(R.id.bottom_bar_html);
        bottomBarView.setController(this);
        bottomBarView.setScrollEnabled(false);
        // The configured height, 44 when absent, is set as raw layout pixels, whereas the
        // incomplete-profile navbar height below goes through dp2px.
        int barHeight = Config.optSize(getAddress("bottom_bar.height"), 44);
        ViewGroup.LayoutParams params = bottomBarView.getLayoutParams();
        params.height = barHeight;
        bottomBarView.setLayoutParams(params);

		incompleteProfileLayout = (ModalLayout) view.findViewById(R.id.incompleteLayout);
		incompleteProfileLayout.setPercentageHeight(90);
		incompleteProfileLayout.setPercentageWidth(90);
		incompleteProfileView = (HtmlView) view.findViewById(R.id.incompleteHtml);
		incompleteProfileView.setController(this);
		incompleteProfileView.setIndicator(view);
		incompleteProfileView.disableZoom();
		
		incompleteProfileNavbarView = (HtmlView) view.findViewById(R.id.incompleteNavbarHtml);
		incompleteProfileNavbarView.setController(this);
		incompleteProfileNavbarView.setScrollEnabled(false);
		incompleteProfileNavbarView.getLayoutParams().height = Utils.dp2px(Config.getInt(
			getAddress("incomplete_profile_navbar.height")));
		
		view.requestLayout();
		view.showIndicator();
		
		popoverView = (PopoverView) view.findViewById(R.id.popover);
	}

	/**
	 * Runs once the course JSON is in resources. Dates arrive in seconds and are multiplied by
	 * 1000 before formatting, e.g. PublishDate 1500000000 becomes 1500000000000 ms. Then the saved
	 * state is loaded, the course is put at the head of the in-progress list unless already there,
	 * the font settings are read, and every template is queued; downloadAdditionalResources starts
	 * the downloads.
	 */
	@Override
	public void handleResources() {
		MyCmeUtils.processMyCMECourse(resources);
		courseId = resources.getInt("Id");
		
		JSONObject overview = resources.getJSONObject("Overview");
		long date = ((Number)overview.get("PublishDate")).longValue() * 1000;
		overview.put("PublishDateFormatted", Utils.formatDate(date));
		date = ((Number)overview.get("ExpirationDate")).longValue() * 1000;
		overview.put("ExpirationDateFormatted", Utils.formatDate(date));
		
		// loadState must come before anything that reads jumpState, and it needs resources for the
		// number of Contents.
		loadState();
		addCourseToList(IN_PROGRESS_LIST, resources);
		loadFontSettings();
		
		addAsynchronousRequest(this.navbarTemplateUrl, "navbar");
		addAsynchronousRequest(this.fontTemplateUrl, "font");
		addAsynchronousRequest(this.activityTemplateUrl, "activity");
		addAsynchronousRequest(this.testTemplateUrl, "test");
		addAsynchronousRequest(this.courseCompleteTemplateUrl, "course_complete");
		addAsynchronousRequest(this.incompleteNavbarUrl, "incomplete_navbar");
		addAsynchronousRequest(this.tocTemplateUrl, "toc");
        if (!TextUtils.isEmpty(bottomBarTemplateUrl)) {
            addAsynchronousRequest(this.bottomBarTemplateUrl, "bottom_bar");
        }
		
		downloadAdditionalResources();
	}
	
	/**
	 * Called for each finished download; the navbar is drawn as soon as its template arrives,
	 * without waiting for the others.
	 */
	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);
		String url = response.getURL();
		if (url.equals(this.navbarTemplateUrl)) {
			renderNavigationBar();
		}
	}

	/**
	 * Once every template is in, content_id is set to -2 so updateContent resumes the saved page,
	 * unless the base URL asks for #CourseComplete, which forces -1. Saving is enabled only after
	 * that first render.
	 */
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		content_id = -2;

		if (this.baseUrl.contains("#CourseComplete")) {
			content_id = -1;
		}
		updateContent();
        saveState = true;
	}
	
	/**
	 * Tears down the view and drops every view reference and per-page field, so later callbacks
	 * that check view == null or their HtmlView field do nothing. The attach listener is removed
	 * before destroying the view, so a detach from then on no longer calls saveState.
	 */
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		
		if (view != null) {
            view.removeOnAttachStateChangeListener(this);
			destroyView(view);
			navbarView = null;
			incompleteProfileView = null;
            htmlView = null;
            nextUrl = null;
            last_rendering_content = null;
            current_content = null;
			template_context.clear();
			jumpState = null;
			baseLocation = null;
			incompleteProfileLayout = null;
			incompleteProfileNavbarView = null;
            bottomBarView = null;
            view = null;
		}
	}
	
	/**
	 * Per-user, per-course key in local storage; user 42 and course 7 give a path ending in
	 * user/42/course_state/7.json, and a user without an id is filed under anonymous.
	 */
	private String courseStateUrl() {
		return Utils.format(
			"http://localstorage/mycme/user/%s/course_state/%s.json",
			Utils.getUserId("anonymous"),
			this.courseId
		);
	}
	
	/**
	 * Missing or empty data starts a fresh state with empty answers and content maps plus
	 * content_length, the number of Contents, which updateProgress divides by. Otherwise the saved
	 * JSON is parsed as it is, keeping its progress, content id and scroll position.
	 */
	private void loadState() {
		byte[] data = Localstorage.get(courseStateUrl());
		if (data == null || data.length <= 0) {
			jumpState = new JSONObject("answers", new JSONObject(), "content", new JSONObject());
			jumpState.put("content_length", resources.getJSONArray("Contents").length());
		} else {
			jumpState = new JSONObject(data);
		}
	}

	/**
	 * Stores one answer from a #SaveAnswer URL under answers.<content_id>.<question_id>, creating
	 * both levels when missing. The mix of parameters chooses the shape: answer_id with
	 * answer_text, answer_ids as a comma list with optional answer_text, answer_text alone, or
	 * answer_id alone. An empty value clears the stored keys instead of writing.
	 */
	private synchronized void updateState(String url) {
		if (view == null) return;
		
		HashMap<String, String> params = Utils.parseParameters(url);
		
		Object answer_value = null;
		Object answer_value_second = null;
		String answer_key = null;
		String answer_key_second = null;
		
		// The id is kept only when all digits; a non-numeric id leaves the value null, which
		// becomes the empty string below and so clears the entry.
		if (params.get("answer_text") != null && params.get("answer_id") != null) {
			answer_key = "answer_id";
			if (params.get("answer_id").matches("\\d+")) {
				answer_value = Integer.parseInt(params.get("answer_id"));
			}
			answer_value_second = params.get("answer_text");
			answer_key_second = "answer_text";
		} else if (params.get("answer_ids") != null) {
			// Splitting an empty string yields one empty element, so answer_ids= is treated as a
			// clear; empty pieces elsewhere are skipped, e.g. 3,,5 gives [3,5].
			String[] arr = params.get("answer_ids").split(",");
			if (arr.length == 1 && arr[0].equals("")) {
				answer_value = "";
			} else {
				JSONArray answerIds = new JSONArray();
				for (String answerId : arr) {
					if (answerId.length() == 0) continue;
					answerIds.add(Integer.parseInt(answerId));
				}
				answer_value = answerIds;
			}
            if (params.get("answer_text") != null) {
                answer_value_second = params.get("answer_text");
                answer_key_second = "answer_text";
            }
			answer_key = "answer_ids";
		} else if (params.get("answer_text") != null) {
			answer_value = params.get("answer_text");
			answer_key = "answer_text";
		} else if (params.get("answer_id") != null) {
			answer_value = params.get("answer_id");
			if (!answer_value.equals("")) {
				answer_value = Integer.parseInt((String) answer_value);
			}
			answer_key = "answer_id";
		}
		
		// A key with no usable value means clear; no key at all means the URL carried no answer,
		// and nothing changes.
		if (answer_value == null) {
			if (answer_key == null) {
				return;
			} else {
				answer_value = "";
			}
		}
		
		String c_id = params.get("content_id");
		String question_id = params.get("question_id");
		// Content and question ids stay strings, matching the string keys that addAnswerState and
		// pollState look up.
		JSONObject answers = (JSONObject) jumpState.get("answers");
		
		JSONObject content_dict = (JSONObject) answers.get(c_id);
		if (content_dict == null) {
			content_dict = new JSONObject();
			answers.put(c_id, content_dict);
		}
		
		JSONObject question_dict = (JSONObject) content_dict.get(question_id);
		if (question_dict == null) {
			question_dict = new JSONObject();
			content_dict.put(question_id, question_dict);
		}
		
		// A clear removes the primary key and, when the URL carried one, the text key too; e.g.
		// answer_ids= with answer_text removes both.
		if (answer_value.equals("")) {
			question_dict.remove(answer_key);
			if (answer_key_second != null) {
				question_dict.remove(answer_key_second);
			}
		} else {
			// answer_text is dropped before storing, so text from an earlier answer does not
			// survive a new answer that carries none.
			question_dict.remove("answer_text");
			question_dict.put(answer_key, answer_value);
			if (answer_key_second != null && answer_value_second != null) {
				question_dict.put(answer_key_second, answer_value_second);
			}
		}
	}

	/**
	 * Writes jumpState, with the current scroll offset under content.scroll_position, to the
	 * course state URL. It runs on the exit and background messages, on detach from the window,
	 * and before leaving the course; a failed JSON conversion writes nothing.
	 */
	@NotificationMethod(messages = {"app.exit", "app.exit_to_background"})
	public synchronized void saveState() {
		// Before its first content the course has no page, so nothing to save.
		if (view == null || htmlView == null) return;
		if (jumpState == null) return;
		if (!this.saveState) return;
		
		int scrollPosition = htmlView.getScrollY();
		JSONObject content = jumpState.optJSONObject("content");
		if (content == null) {
			content = new JSONObject();
			jumpState.put("content", content);
		}
		content.put("scroll_position", scrollPosition);
		
		byte[] data;
		try {
			data = Utils.map2json(jumpState).toString().getBytes();
		} catch (JSONException e) {
			return;
		}
		Localstorage.put(courseStateUrl(), data);
		this.saveState = true;
	}

	// Parse content and add saved answers to content context dictionary.
	
	private void addAnswerState(JSONObject content) {
		addAnswerState(content, false);
	}
	
	/**
	 * Copies the saved answers of this content onto its questions through addAnswer: for Material
	 * only the questions of Poll items, for other types every entry in Questions. convertToInts is
	 * true only on submit, so the posted body carries IsSelected as 1 or 0.
	 */
	private void addAnswerState(JSONObject content, boolean convertToInts) {
		String type = (String) content.get("Type");
		// Dotted path lookup, e.g. answers.12 for content 12; null means nothing was saved for
		// this content and the questions stay untouched.
		JSONObject answers = jumpState.searchJSONObject("answers." + content.get("Id"));
		if (answers != null) {
			if (type.equals("Material")) {
				JSONArray materials = content.getJSONArray("Material");
				for (Object item : materials) {
					JSONObject material = (JSONObject) item;
					if (material.get("Type").equals("Poll")) {
						JSONObject q = (JSONObject) material.get("Question");
						JSONObject answer = (JSONObject) answers.get(q.get("Id").toString());
						if (answer != null) {
							addAnswer(answer, q, convertToInts);
						}
					}
				}
			} else {
				JSONArray questions = content.getJSONArray("Questions");
				for (Object item : questions) {
					JSONObject question = (JSONObject) item;
					JSONObject answer = (JSONObject) answers.get(question.get("Id").toString());
					if (answer != null) {
						addAnswer(answer, question, convertToInts);
					}
				}
			}
		}
	}
	
	// Submit the answers of a test, or of a single poll.

	private synchronized void submitTest(final Integer material_id) {
		// Builds and posts a submission: the whole content when material_id is null, otherwise one
		// poll wrapped as a single-question content. It raises the saved progress to this
		// content's index, returns quietly when the content id is not found or the poll has no
		// saved answer, and clears the page while the request runs.
		if (view == null) return;
		JSONArray contents = resources.getJSONArray("Contents");
		JSONObject content = null;
		
		// progress is the highest content index reached and only grows; a stored 3 with index 2
		// stays 3.
		Integer progress = (Integer) jumpState.get("progress");
		if (progress == null) {
			progress = 0;
		}
		
		for (JSONObject c : contents.toJSONList()) {
			// The Integer Id is unboxed and compared with the int content_id.
			if (((Integer)c.get("Id")) != content_id) continue;
			content = c;
			
			int index = contents.indexOf(content);
			if (index > progress) {
				jumpState.put("progress", index);
			}
			break;
		}
		
		if (content == null) return;
		JSONObject poll = null;
		
		if (content.get("Type").equals("Material")) {
			if (material_id != null) {
				JSONArray material = content.getJSONArray("Material");
				for (Object item : material) {
					JSONObject mat = (JSONObject) item;
					Integer mid = (Integer) mat.get("Id");
					if (mid != null && mid.intValue() == material_id.intValue()) {
						poll = mat;
						break;
					}
				}
				
				// A poll with no saved answer is not submitted, and the page stays as it is.
				if (poll != null) {
					JSONObject savedPoll = pollState(poll, content);
					if (savedPoll == null) return;
				}
			}
		}
		
		view.showIndicator();
		
		addAnswerState(content, true);
		addPollState(content);
		
		current_content = content;
		
		// Only a poll keeps its scroll offset, so the page rendered after the reply returns to the
		// same spot.
		if (poll != null) {
			scroll_pos = htmlView.getScrollY();
		}
		
		htmlView.clearView();
		
		JSONObject subcontent = content;
		
		// A poll sends a minimal content: Id, Type, PollId, PageId when present, and a Questions
		// list holding only the poll question.
		if (poll != null) {
			subcontent = new JSONObject();
			Object value = content.get("Id");
			if (value != null) subcontent.put("Id", value);
			value = content.get("Type");
			if (value != null) subcontent.put("Type", value);
			
			subcontent.put("Questions", new JSONArray());
			subcontent.put("PollId", poll.get("Id"));
			
			value = poll.get("PageId");
			if (value != null) subcontent.put("PageId", value);
			
			JSONArray questions = (JSONArray) subcontent.get("Questions");
			questions.add(poll.get("Question"));
		}
		
		// Attempts sent is one more than the stored count, e.g. 2 stored gives 3; the count comes
		// from current_content even for a poll.
		Integer attempts = (Integer) current_content.get("Attempts");
		if (attempts != null) {
			subcontent.put("Attempts", attempts+1);
		} else {
			subcontent.put("Attempts", 1);
		}
		
		// Result fields of an earlier reply and the font are stripped before sending; for a whole
		// test subcontent is the content itself, so the stored content loses them too.
		subcontent.remove("font");
		subcontent.remove("UserMessage");
		subcontent.remove("ShowAnswers");
		subcontent.remove("MessageCode");
		subcontent.remove("Percentage");
		subcontent.remove("IsPassed");
		
		nextUrl = (String) subcontent.get("NextUrl");
		
		JSONObject cmes = new JSONObject();
		cmes.put("Content", subcontent);
		cmes.put("SubscriberId", Utils.getUserId(false));
		cmes.put("Id", courseId);
		
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("Platform", Environment.getInstance().get("platform"));
		deviceInfo.put("IsTablet", Environment.getInstance().get("is_tablet"));
		deviceInfo.put("Model", Environment.getInstance().get("device_model"));
		deviceInfo.put("OsVersion", Environment.getInstance().get("os_version"));
		deviceInfo.put("AppVersion", Environment.getInstance().get("version"));
		deviceInfo.put("Product", Config.getString("shortname"));
		cmes.put("DeviceInfo", deviceInfo);
		
		// Final copy for the listener, which passes it on so the reply is handled as a poll result
		// or a test result.
		final JSONObject finalPoll = poll;
		String test_api_url = (String) resources.get("PostBackUrl");
		
		WebCache.AsyncRequestListener listener = new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				submitTestFinished((JSONObject) response.value, finalPoll);
			}

			@Override
			public void requestFailed(CacheResponse response) {
				renderPostTestError(finalPoll != null);
			}
		};
		
		// The body is the JSON indented by 4, posted with a UTF-8 JSON content type; on success
		// response.value is cast to JSONObject.
		String body = cmes.toString(4);
		CacheRequest request = new CacheRequest(test_api_url, listener, body.getBytes(), "application/json; charset=utf-8");
		WebCache.getInstance().get(request);
	}
	
	/**
	 * Handles the server reply. Without Message.MessageCode the error page is shown. Codes 0 and 1
	 * count as accepted: Post-Test and Material are rendered again with the merged results, while
	 * other types move on to the next content or to the complete page. Any other code renders the
	 * content again with the merged messages and the saved answers.
	 */
	private synchronized void submitTestFinished(JSONObject response_dict, JSONObject poll) {
		if (view == null) return;
		
		view.hideIndicator();
		
		Integer message_code = response_dict.searchInt("Message.MessageCode");
		if (message_code == null) {
			current_content.put("font", template_context.get("font"));
			this.renderPostTestError(poll != null);
			return;
		}
		String type = (String) current_content.get("Type");
		
		if (message_code == 0 || message_code == 1) {
			if (type.equals("Post-Test") || type.equals("Material")) {
				switchHtml();
				
				mergeResponse(current_content, response_dict, poll);
				addPollState(current_content);
				view.showIndicator();
				
				current_content.put("font", template_context.get("font"));
				
				String html;
				if (type.equals("Post-Test")) {
					html = renderFromURL(this.testTemplateUrl, current_content);
				} else {
					html = renderFromURL(this.activityTemplateUrl, current_content);
				}
				NotificationCenter.postNotification("mycme_course.cme_screen_view", "type", type);
                htmlView.loadDataWithBaseUrl(this.baseLocation, html);
			} else {
				if (nextUrl.contains("#CourseComplete")) {
					countCompletedCoursesStats();
					renderCourseComplete();
				} else {
					// The next id is whatever follows the last slash, e.g. a nextUrl ending in /15
					// shows content 15.
					content_id = Integer.parseInt(nextUrl.substring(nextUrl.lastIndexOf('/')+1));
					updateContent();
				}
			}
		} else {
			// Rejected submission: the reply is merged with no poll, so even a poll reply takes
			// the test path in mergeResponse, and the saved answers are applied again as booleans
			// before rendering.
			switchHtml();
			
			current_content.put("font", template_context.get("font"));
			
			mergeResponse(current_content, response_dict, null);
			addAnswerState(current_content);
			
			String html;
			if (poll == null) {
				html = renderFromURL(this.testTemplateUrl, current_content);
			} else {
				html = renderFromURL(this.activityTemplateUrl, current_content);
			}
			NotificationCenter.postNotification("mycme_course.cme_screen_view", "type", type);
            htmlView.loadDataWithBaseUrl(this.baseLocation, html);
		}
	}
	
	// Parse MyCME CMES response for poll and exam test.
	
	private synchronized void mergeResponse(JSONObject content, JSONObject response, JSONObject poll) {
		// Copies server results into the content the templates render. For a poll, Percentage,
		// AnswerResponses, IsCorrect and IsSelected are copied answer by answer, the poll is
		// marked taken, and the percentages and explanation are also written to its saved answer
		// entry when one exists. Otherwise test-level fields and per-question results are copied.
		if (view == null) return;
		
		if (poll != null) {
			poll.put("IsTaken", true);
			
			JSONArray responseAnswers = (JSONArray) Utils.getFromMap("Content.Questions[0].Answers", response);
			Object explanation = Utils.getFromMap("Content.Questions[0].Explanation", response);
			
			JSONArray pollAnswers = (JSONArray) Utils.getFromMap("Question.Answers", poll);
			JSONObject question = (JSONObject) poll.get("Question");
			
			if (explanation != null) {
				question.put("Explanation", explanation);
			}
			
			JSONObject savedPoll = pollState(poll, content);
			JSONArray percentages = new JSONArray();
			
			// Answers are paired by index, so the reply must list at least as many answers as the
			// poll has.
			for (int i = 0; i < pollAnswers.size(); i++) {
				JSONObject answer = (JSONObject) pollAnswers.get(i);
				JSONObject responseAnswer = (JSONObject) responseAnswers.get(i);
				
				Object percentage = responseAnswer.get("Percentage");
				answer.put("Percentage", percentage);
				percentages.add(percentage);
				
				Object answerResponses = responseAnswer.get("AnswerResponses");
				if (answerResponses != null) {
					answer.put("AnswerResponses", answerResponses);
				}
                
                //some questions do not have IsCorrect and IsSelected
                Object isCorrect = responseAnswer.get("IsCorrect");
                if (isCorrect != null) {
                    answer.put("IsCorrect", isCorrect);
                }
                Object isSelected = responseAnswer.get("IsSelected");
                if (isSelected != null) {
                    answer.put("IsSelected", isSelected);
                }
			}
			
			if (savedPoll == null) {
				savedPoll = new JSONObject();
			}
			
			savedPoll.put("percentages", percentages);
			if (explanation != null) {
				savedPoll.put("Explanation", explanation);
			}
			savedPoll.put("IsTaken", true);
			
			// An item is hidden once any earlier Poll is required and not yet taken; items [Text,
			// required untaken Poll, Text] get IsHidden false, false, true, and HideNextUrl ends
			// true.
			boolean hidden = false;
			JSONArray material = (JSONArray) content.get("Material");
			for (Object item : material) {
				JSONObject mat = (JSONObject) item;
				mat.put("IsHidden", hidden);

                Boolean required = (Boolean) Utils.getFromMap("Question.Required", mat);
                Boolean taken = (Boolean) mat.get("IsTaken");

				if (mat.get("Type").equals("Poll") && required != null && required && (taken == null || taken == false)) {
					hidden = true;
				}
			}
			
			content.put("HideNextUrl", hidden);
		} else {
			Object attempts = Utils.getFromMap("Content.Attempts", response);
			if (attempts != null) {
				content.put("Attempts", attempts);
			}
			
			Object user_message = Utils.getFromMap("Content.UserMessage", response);
			if (user_message != null) {
				content.put("UserMessage", user_message);
			}
			
			Object message = response.get("Message");
			if (message != null) {
				content.put("Message", message);
			}
			
			Object percentage = Utils.getFromMap("Content.Percentage", response);
			if (percentage != null) {
				content.put("Percentage", percentage);
			}
			
			// Only a Post-Test reply with IsPassed counts toward the pass and fail counters.
			Boolean passed = response.searchBoolean("Content.IsPassed");
			if (passed != null) {
				content.put("IsPassed", passed);
			}
			String contentType = response.searchString("Content.Type");
			if (passed != null && "Post-Test".equals(contentType)) {
				this.countAttemptStats(passed);
			}
			
			Object message_code = Utils.getFromMap("Message.MessageCode", response);
			if (message_code != null) {
				content.put("MessageCode", message_code);
			}

			Object showAnswers = Utils.getFromMap("Content.ShowAnswers", response);
			if (showAnswers != null) {
				content.put("ShowAnswers", showAnswers);
			}
			
			// Questions are matched by position; a reply entry that is not an object skips one
			// question, and extra local questions get no update.
			JSONArray responseQuestions = (JSONArray) Utils.getFromMap("Content.Questions", response);
			if (responseQuestions != null) {
				int i = 0;
				JSONArray questions = (JSONArray) content.get("Questions");
				if (questions != null) {
					for (JSONObject question : questions.toJSONList()) {
						if (i < responseQuestions.size()) {
							JSONObject responseQuestion = responseQuestions.optJSONObject(i);
							if (responseQuestion == null) {
								i += 1;
								continue;
							}
							
							Object error = responseQuestion.get("Error");
							Object explanation = responseQuestion.get("Explanation");
							String type = (String) responseQuestion.get("Type");
							
							// A Post-Test choice question is correct only when every reply answer
							// has IsCorrect equal to IsSelected; pairs (true,true),(false,false)
							// give AnsweredCorrectly, while any (true,false) gives
							// AnsweredIncorrectly.
							if (content.get("Type").equals("Post-Test") &&
								(type.equals("Single Select") || type.equals("Multi Select"))) {
								JSONArray responseAnswerList = (JSONArray) responseQuestion.get("Answers");
								JSONArray answers = (JSONArray) question.get("Answers");
								int j = 0;
								boolean correct = true;
								
								question.remove("AnsweredCorrectly");
								question.remove("AnsweredIncorrectly");
								
								if (responseAnswerList != null) {
									for (JSONObject responseAnswer : responseAnswerList.toJSONList()) {
										Object isCorrect = responseAnswer.get("IsCorrect");
										Object isSelected = responseAnswer.get("IsSelected");
										
										if (isCorrect != null && isSelected != null) {
											correct &= isCorrect.equals(isSelected);
										} else {
											// With one or both flags missing, the reference check
											// holds only when both are null.
											correct &= isCorrect == isSelected;
										}
										
										if (j < answers.size()) {
											JSONObject answer = answers.optJSONObject(j);
											if (isCorrect != null) {
												answer.put("IsCorrect", isCorrect);
											}
											if (isSelected != null) {
												answer.put("IsSelected", isSelected);
											}
										}
										
										j += 1;
									}
									
									if (correct) {
										question.put("AnsweredCorrectly", true);
									} else {
										question.put("AnsweredIncorrectly", true);
									}
								}
							}

							Object correct_answer = responseQuestion.get("CorrectAnswer");
							// An empty Error string counts as no error; Error, Explanation and
							// CorrectAnswer are each removed when absent, so results of an earlier
							// attempt do not remain.
							if (error != null && !error.equals("")) {
								question.put("Error", error);
							} else {
								question.remove("Error");
							}
							if (explanation != null) {
								question.put("Explanation", explanation);
							} else {
								question.remove("Explanation");
							}
							if (correct_answer != null) {
								question.put("CorrectAnswer", correct_answer);
							} else {
								question.remove("CorrectAnswer");
							}
						}
						
						i += 1;
					}
				}
			}
		}
	}
	
	/**
	 * Renders the last rendered content again with an error flag prefixed poll_ or post_test_:
	 * error when the network is up, no_internet otherwise. The flag is removed right after
	 * rendering so later renders are unaffected. Does nothing before the first content render.
	 */
	private synchronized void renderPostTestError(boolean for_poll) {
		if (view == null || last_rendering_content == null) return;
		
		String error_prefix;
		if (for_poll) {
			error_prefix = "poll_";
		} else {
			error_prefix = "post_test_";
		}
		
		String template;
		if (for_poll) {
			template = activityTemplateUrl;
		} else {
			template = testTemplateUrl;
		}
		
		switchHtml();
		view.hideIndicator();
		// IsSelected may still hold the 1 or 0 set for submission; it is turned back into booleans
		// for the template.
		convertSelectedToBool(last_rendering_content.optJSONArray("Questions"));
		
		if (Utils.isInternetAvailable()) {
			last_rendering_content.put(error_prefix + "error", true);
			String html = this.renderFromURL(template, last_rendering_content);
            htmlView.loadDataWithBaseUrl(this.baseLocation, html);
			last_rendering_content.remove(error_prefix + "error");
		} else {
			last_rendering_content.put(error_prefix + "no_internet", true);
			String html = renderFromURL(template, last_rendering_content);
            htmlView.loadDataWithBaseUrl(this.baseLocation, html);
			last_rendering_content.remove(error_prefix + "no_internet");
		}
	}
	
	// Render content
	
	private synchronized void updateContent() {
		// Renders the page for content_id into a fresh HtmlView. It resolves the -2 sentinel from
		// the saved state, records the id in jumpState, raises progress, marks the table of
		// contents, then renders Material with the activity template and other types with the test
		// template.
		if (view == null) return;
		switchHtml();
		
		JSONArray contents = (JSONArray) Utils.getFromMap("Contents", resources);
		if (contents == null || contents.isEmpty()) return;

		if (content_id == -1) {
			this.renderCourseComplete();
		} else if (content_id == -2) {
			// Default content: the saved one, otherwise the first one.
			Integer savedId = (Integer) Utils.getFromMap("content.id", this.jumpState);
			if (savedId != null) {
				content_id = savedId;
			} else {
				content_id = 0;
			}
			
			// No saved id: the first Contents entry is shown, with no scroll offset restored.
			if (content_id == 0) {
				content_id = contents.getJSONObject(0).getInt("Id");
			} else if (content_id == -1) {
				this.renderCourseComplete();
			} else {
				// The saved scroll offset is restored only when resuming a saved content.
				Integer savedScroll = (Integer) Utils.getFromMap("content.scroll_position", this.jumpState);
				if (savedScroll != null) {
					scroll_pos = savedScroll;
				}
			}
		}
		
		((JSONObject) jumpState.get("content")).put("id", content_id);
		
		JSONObject content = null;
		
		Integer progress = (Integer) jumpState.get("progress");
		if (progress == null) {
			progress = 0;
		}
		
		int index = 0;
		for (JSONObject c : contents.toJSONList()) {
			if (((Integer)c.get("Id")) != content_id) continue;
			content = c;
			
			index = contents.indexOf(content);
			if (index > progress) {
				jumpState.put("progress", index);
				progress = index;
			}
			break;
		}
		
		if (content == null) return;
		
		JSONObject progressJSON = updateProgress();
        content.put("Progress", progressJSON);
		
		// Table-of-contents entries line up with Contents by index: the entry at the shown index
		// is selected, and entries past progress, with their subsections, are disabled; progress 2
		// enables entries 0 to 2.
		JSONArray toc = (JSONArray) Utils.getFromMap("TableOfContents", resources);
		for (JSONObject entry : toc.toJSONList()) {
			entry.put("Selected", toc.indexOf(entry) == index);
			boolean disabled = toc.indexOf(entry) > progress;
			entry.put("Disabled", disabled);
			
			JSONArray subsections = (JSONArray) entry.get("SubSections");
			if (subsections != null) {
				for (JSONObject subsection : subsections.toJSONList()) {
					subsection.put("Disabled", disabled);
					subsection.put("Selected", false);
				}
			}
		}
		
		// Looked up in the user's exam history on every render.
		content.put("IsAlreadyCompleted", isCompleted(courseId));

		String content_type = (String) Utils.getFromMap("Type", content);
		NotificationCenter.postNotification("mycme_course.cme_screen_view", "type", content_type);
		
		content.put("font", template_context.get("font"));
		
		String html;
		boolean bottombarVisible = false;
		if (content_type.equals("Material")) {
			// Set poll state.
			boolean hidden = false;
			
			addAnswerState(content);
			addPollState(content);
			
			// Same hiding rule as in mergeResponse: items after a required, untaken Poll are
			// hidden, and so is the next link.
			JSONArray material = (JSONArray) content.get("Material");
			for (Object m : material) {
				JSONObject mat = (JSONObject) m;
				mat.put("IsHidden", hidden);
				
				Boolean required = (Boolean) Utils.getFromMap("Question.Required", mat);
				Boolean taken = (Boolean) mat.get("IsTaken");
				
				if (mat.get("Type").equals("Poll") && required != null && required && (taken == null || taken == false)) {
					hidden = true;
				}
			}
			
			content.put("HideNextUrl", hidden);
			html = renderFromURL(this.activityTemplateUrl, content);

            // The bottom bar shows only for content flagged ShowFullScreenIframeInApp and only
            // when its template was queued; otherwise it is hidden below.
            boolean frame = content.optBoolean("ShowFullScreenIframeInApp");
            AsynchronousController.AsyncState asyncState = getAsyncState("bottom_bar");
            if (frame && asyncState != null) {
                String bottomBarHtml = renderFromURL(this.bottomBarTemplateUrl, content);
                bottomBarView.loadDataWithBaseUrl(this.baseLocation, bottomBarHtml);
                bottombarVisible = true;
            }
		} else {
			// Non-material content opened from navigation always starts with zero attempts.
			content.put("Attempts", 0);
			addAnswerState(content);
			addPollState(content);
			html = renderFromURL(this.testTemplateUrl, content);
		}
		
		// Kept so renderPostTestError can render this content again after a failed submission.
		last_rendering_content = content;
		
        htmlView.loadDataWithBaseUrl(this.baseLocation, html);

        int bottomBarVisibility = bottombarVisible ? View.VISIBLE : View.GONE;
        bottomBarView.setVisibility(bottomBarVisibility);
	}
	
	/**
	 * Puts the course progress under Progress.Amount in template_context and renders the navbar;
	 * called as soon as the navbar template arrives.
	 */
	private void renderNavigationBar() {
		Number progress = MyCmeUtils.getMyCmeCourseProgress(this.courseId);
		template_context.put(
			"Progress", new JSONObject(
				"Amount", progress
			)
		);

		String html = renderFromURL(this.navbarTemplateUrl, this.template_context);
		this.navbarView.loadDataWithBaseUrl(this.baseLocation, html);
	}

	/**
	 * Renders the font menu from template_context into the shared popover, then sizes and shows it
	 * in a later turn of the UI handler, 330 by 350 on tablets and 280 by 250 otherwise, skipping
	 * it when the view is gone by then.
	 */
	private synchronized void renderFontPopover(final Rect rect) {
        if (view == null) return;

        final PopoverView fontPopover = this.popoverView;

		String html = renderFromURL(this.fontTemplateUrl, this.template_context);
		HtmlView htmlView = fontPopover.getHtmlView();
		htmlView.setScrollEnabled(false);
		htmlView.setController(this);
        htmlView.loadDataWithBaseUrl(this.baseLocation, html);

        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) return;
                if (Utils.isTablet()) {
                    fontPopover.setParameters(330, 350, rect);
                } else {
                    fontPopover.setParameters(280, 250, rect);
                }
                fontPopover.show();
            }
        });
	}

	/**
	 * Renders the course resources as a table of contents in the shared popover, which can scroll.
	 * When the context has a font entry, the user's font settings are merged into it. Tablets get
	 * 330 by 350, other devices 280 by 420.
	 */
	private synchronized void renderToCPopover(Rect rect) {
        if (view == null) return;
		PopoverView tocPopover = this.popoverView;
		HtmlView htmlView = tocPopover.getHtmlView();
		clearData(htmlView);
		
		JSONObject context = new JSONObject(resources);
		if (context.containsKey("font")) {
			((JSONObject) context.get("font")).putAll((JSONObject) template_context.get("font"));
		}
		
		String html = renderFromURL(this.tocTemplateUrl, context);
		htmlView.setScrollEnabled(true);
		htmlView.setController(this);
		htmlView.loadDataWithBaseUrl(this.baseLocation, html);
        if (Utils.isTablet()) {
            tocPopover.setParameters(330, 350, rect);
        } else {
            tocPopover.setParameters(280, 420, rect);
        }
        tocPopover.show();
	}
	
	/**
	 * Enables every entry and selects only the last one, which stands for the complete page.
	 */
	private void turnOnCompleteToc() {
		JSONArray toc = (JSONArray) Utils.getFromMap("TableOfContents", resources);
		
		for (JSONObject dict : toc.toJSONList()) {
			dict.put("Selected", false);
			dict.put("Disabled", false);
		}
		
		toc.optJSONObject(toc.size() - 1).put("Selected", true);
	}

	/**
	 * Shows the complete page. Content id -1 and full progress are stored in jumpState, so
	 * resuming later reopens this page, and the navbar progress is refreshed. It renders into the
	 * current htmlView with baseUrl instead of switching views.
	 */
	private void renderCourseComplete() {
		view.showIndicator();
		turnOnCompleteToc();
		
		content_id = -1;
		jumpState.getJSONObject("content").put("id", -1);
		
		// Fill progress
		jumpState.put("progress", jumpState.get("content_length"));
		// The returned value is not needed here; the call schedules the navbar update.
		updateProgress();

		JSONObject context = new JSONObject(resources);
		context.putAll(template_context);

		String html = renderFromURL(this.courseCompleteTemplateUrl, context);
		NotificationCenter.postNotification("mycme_course.cme_screen_view", "type", "Course Complete");
        htmlView.loadDataWithBaseUrl(this.baseUrl, html);
	}

	/**
	 * Percentage is 100 * progress / content_length, truncated; progress 0 or absent counts as
	 * half a step, so 0 of 8 gives 6 and 3 of 8 gives 37. The navbar script gets it 100 ms later,
	 * and it is returned for the page, or null without content_length.
	 */
	private JSONObject updateProgress() {
		Number contentLength = (Number) jumpState.get("content_length");
		Integer progress = (Integer) jumpState.get("progress");

		JSONObject progressJSON = null;
		if (contentLength != null) {
			float f = progress == null || progress == 0 ? 0.5f : (float) progress;
			int jsProgress = (int) (100 * f / contentLength.floatValue());
			progressJSON = new JSONObject("Amount", jsProgress);

			// Update progress.
			final String js = Utils.format("javascript:setCourseProgress(%d)", jsProgress);
			TroposphereActivity.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (navbarView != null) {
						navbarView.loadUrl(js);
					}
				}
			}, 100);
		}
		return progressJSON;
	}
	
	/**
	 * Merges the user's stored font settings into template_context; without a stored value, any
	 * status other than 200, the default is size 3 and not serif.
	 */
	private void loadFontSettings() {
		String url = String.format("http://localstorage/mycme/user/%s/font", Utils.getUserId("anonymous"));
		CacheResponse response = WebCache.getInstance().get(url);
		if (response.getStatusCode() == 200) {
			template_context.putAll(Utils.jsonString2map(new String(response.getData())));
		} else {
			template_context.putAll(Utils.jsonString2map("{\"font\": {\"size\": 3, \"is_serif\": false}}"));
		}
	}
	
	/**
	 * Every URL parameter goes into the font object, so size stays a string while is_serif becomes
	 * a boolean, e.g. size=4&is_serif=true. The settings are written to the cache, read back into
	 * template_context, and applied to the current page through the SetFont script.
	 */
	private void changeFont(String url) {
		HashMap<String, String> params = Utils.parseParameters(url);
		if (params == null || params.isEmpty()) return;
		JSONObject font = new JSONObject(params);
		
		font.put("is_serif", Boolean.parseBoolean(params.get("is_serif")));
		
		String fontUrl = String.format("http://localstorage/mycme/user/%s/font", Utils.getUserId("anonymous"));
		
		JSONObject settings = new JSONObject();
		settings.put("font", font);
		
		byte[] data;
		try {
			data = Utils.map2json(settings).toString().getBytes();
		} catch (JSONException e) {
			Logger.error("Bad settings", e);
			return;
		}
		
		WebCache.put(fontUrl, new HashMap<String, String>(), data);
		
		this.loadFontSettings();
		
		String js_signature = "javascript:SetFont(" + font.get("size") + ", " + font.get("is_serif") + ");";
		htmlView.loadUrl(js_signature);
	}

	/**
	 * Dispatches URLs from the course pages by the marker they contain, tested in the order below,
	 * so a URL holding several markers takes the first matching branch. Every handled URL except
	 * #SetFont first hides an open popover; URLs with no known marker go to the base class.
	 */
	@Override
	public void processUrl(final String url) {
        System.gc();
		if (url.contains("#SetFont")) {
			changeFont(url);
		} else {
            if (hasPopover()) {
                popoverView.hide();
            }

			if (url.contains("#SubmitTest")) {
				NotificationCenter.postNotification("google_ads.load");
				this.submitTest(null);
			} else if (url.contains("#SubmitPoll")) {
				// The poll id is the last path segment, e.g. #SubmitPoll/27 gives 27.
				String str_mid = url.substring(url.lastIndexOf('/')+1);
				int mid = Integer.parseInt(str_mid);
				this.submitTest(mid);
			} else if (url.contains("#Exit")) {
				this.saveState();
				manager.getLayoutManager().restoreContent();
				manager.getLayoutManager().removeModal();
			} else if (url.contains("#Content/")) {
				// Group 1 is the content id and group 2 the optional /anchor; #Content/15/intro
				// gives 15 and intro. A new id renders that content and applies the anchor after
				// load; the same id only clears the hash and sets it to the anchor.
				Pattern pattern = Pattern.compile(".*?#Content/(\\d+?)(/.*)?");
				Matcher matcher = pattern.matcher(url);
				
				if (matcher.matches()) {
					// Emulate url /.../#Content/<id>
					int cid = Integer.parseInt(matcher.group(1));
					anchor = matcher.group(2) == null ? null : matcher.group(2).substring(1);
					if (cid != content_id) {
						content_id = cid;
						htmlView.clearView();
						view.showIndicator();

						NotificationCenter.postNotification("google_ads.load");
						this.updateContent();
					} else if (anchor != null) {
						htmlView.loadUrl(getAnchorUrl(""));
						htmlView.loadUrl(getAnchorUrl(anchor));
						anchor = null;
					}
				}
			} else if (url.contains("#Font")) {
                this.renderFontPopover(parseRect(url));
			} else if (url.contains("#TableOfContents")) {
                this.renderToCPopover(parseRect(url));
			} else if (url.contains("#CourseComplete")) {
                NotificationCenter.postNotification("google_ads.load");
				// The course-complete page is rendered in a later turn of the UI thread, which
				// alone may touch the views; the state is saved right away.
				TroposphereActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						renderCourseComplete();
					}
				});
				this.saveState();
			} else if (url.contains("#SaveAnswer")) {
				this.updateState(url);
			} else if (url.contains("#ClaimCredits")) {
				claimCredits(url);
			} else if (url.contains("#SuccessfulProfileUpdate")) {
				// The modal closes and the stored claim URL is requested again.
				incompleteProfileLayout.setVisibility(View.GONE);
				claimCredits();
			} else if (url.contains("#CloseIncompleteProfile")) {
				incompleteProfileLayout.setVisibility(View.GONE);
			} else if (url.contains("#FinishExpiredCourse")) {
			    // Expired course: the state is saved, the course leaves the in-progress list, and
			    // the course closes as for #Exit.
			    this.saveState();
				removeFromList(courseId, IN_PROGRESS_LIST);
				manager.getLayoutManager().restoreContent();
				manager.getLayoutManager().removeModal();
			} else {
				super.processUrl(url);
			}
		}
	}
	
	/**
	 * Renders the configured save-credits URL template with the course id, the encoded credits,
	 * the user id and the activity_accrediting_id parameter, keeps it in claimCreditsUrl, and
	 * requests it.
	 */
	private synchronized void claimCredits(String url) {
		if (view == null) return;
		
		view.showIndicator();
		
		HashMap<String, String> params = Utils.parseParameters(url);
		JSONObject context = new JSONObject();
		context.put("CourseId", courseId);
		context.put("Credits", Utils.encode(params.get("credits")));
		context.put("SubscriberId", Utils.getUserId());
		context.put("ActivityAccreditationId", params.get("activity_accrediting_id"));

        this.claimCreditsUrl = renderTemplate(Config.getString(getAddress("save_credits_url")), context);
		claimCredits();
	}
	
	private void claimCredits() {
		WebCache.getInstance().get(this.claimCreditsUrl,
			new WebCache.AsyncRequestAdapter() {
				@Override
				public void requestFinished(CacheResponse response) {
                    // The course leaves the in-progress list before the reply is examined,
                    // whatever it says.
                    removeFromList(courseId, IN_PROGRESS_LIST);
                    claimCreditsFinished(response);
				}
	
				@Override
				public void requestFailed(CacheResponse response) {
					claimCreditsFailed(response);
				}
			}
		);
	}
	
	/**
	 * IsCompleteProfile true or absent closes the course and opens the exam history URL when one
	 * is configured. False opens the incomplete-profile modal with a cancel button in its navbar
	 * and loads InCompleteProfileURL into it; a failed load shows an error page there.
	 */
	private synchronized void claimCreditsFinished(CacheResponse response) {
        if (view == null) return;

        JSONObject response_map = Utils.jsonString2map(new String(response.getData()));
		
		Boolean isComplete = (Boolean) response_map.get("IsCompleteProfile");
		if (isComplete == null || isComplete) {
			manager.getLayoutManager().restoreContent();
			manager.getLayoutManager().removeModal();
			
			String url = Config.getURL(getAddress("my_account_exam_history_url"));
			if (url != null) {
				url = Utils.realUrl(url, this.baseLocation);
				manager.handleUrl(url);
			}
		} else {
			View v = incompleteProfileLayout;
			if (v != null) {
				incompleteProfileNavbarView.clearView();
				incompleteProfileView.clearView();
				v.setVisibility(View.VISIBLE);
			}
			
			JSONObject navbarContext = new JSONObject();
			navbarContext.put("title", Config.getString(getAddress("lang.label.required_information")));
			
			JSONObject leftButton = new JSONObject();
			leftButton.put("url", "tropo://module/#CloseIncompleteProfile");
			leftButton.put("label", Config.getString(getAddress("lang.label.cancel")));
			
			navbarContext.put("left_button", leftButton);
			
			String navbarHtml = renderFromURL(this.incompleteNavbarUrl, navbarContext);
			loadData(this.baseLocation, incompleteProfileNavbarView, navbarHtml);
			
			final String url = (String) response_map.get("InCompleteProfileURL");
			CacheRequest request = new CacheRequest(
				url,
				new WebCache.AsyncRequestAdapter() {
					@Override
					public void requestFinished(CacheResponse profileResponse) {
						// The field is read when the reply arrives and is null after
						// cancelDownloadingResources.
						final HtmlView htmlView = incompleteProfileView;
						if (htmlView == null) return;

						String html = profileResponse.getStringValue();
						NotificationCenter.postNotification("mycme_course.cme_screen_view", "type", "Incomplete Profile");
						htmlView.loadDataWithBaseUrl(url, html);
					}

					@Override
					public void requestFailed(CacheResponse profileResponse) {
						final HtmlView htmlView = incompleteProfileView;
						if (htmlView == null) return;
						String html = getErrorString(profileResponse);
						htmlView.loadDataWithBaseUrl(baseUrl, html);
					}
				}
			);
			request.setTag(this.TAG);
			WebCache.getInstance().get(request);
		}
	}
	
	/**
	 * Turns IsSelected values of 1 or 0 back into booleans; any other value is left unchanged.
	 */
	private void convertSelectedToBool(JSONArray questions) {
		if (questions == null) return;
		for (JSONObject object : questions.toJSONList()) {
			JSONArray answers = (JSONArray) object.get("Answers");
			if (answers == null) continue;
			for (JSONObject answer : answers.toJSONList()) {
				Object isSelected = answer.get("IsSelected");
				if (isSelected instanceof Integer) {
					answer.put("IsSelected", ((Integer) isSelected) != 0);
				}
			}
		}
	}
	
	/**
	 * Shows the error page in the content view when the claim request fails.
	 */
	private void claimCreditsFailed(CacheResponse response) {
		if (htmlView == null) return;
		String html = getErrorString(response);
		htmlView.loadDataWithBaseUrl(this.baseLocation, html);
	}
	
	/**
	 * Removes the first entry whose Id matches and rewrites the list; an entry without Id reads as
	 * -1, and a missing or empty list changes nothing.
	 */
	private void removeFromList(int courseId, String list) {
		String userId = Utils.getUserId("anonymous");
		String listUrl = Utils.format("http://localstorage/mycme/user/%s/%s", userId, list);
		byte[] data = Localstorage.get(listUrl);
		if (data == null || data.length == 0) return;
		JSONArray courses = new JSONArray(new String(data));
		for (JSONObject course : courses.toJSONList()) {
			int id = course.optInt("Id", -1);
			if (id == courseId) {
				courses.remove(course);
				Localstorage.put(listUrl, courses.toString().getBytes());
				break;
			}
		}
	}

	/**
	 * Puts the course at the head of the list unless an entry with the same Id is already there;
	 * existing entries must carry an Id.
	 */
	private void addCourseToList(String list, JSONObject data) {
		String userId = Utils.getUserId("anonymous");
		
		String listUrl = Utils.format("http://localstorage/mycme/user/%s/%s", userId, list);
		byte[] body = Localstorage.get(listUrl);
		
		int courseId = data.getInt("Id");
		
		JSONArray courses = null;
		if (body == null) {
			courses = new JSONArray();
		} else {
			String str = new String(body);
			courses = new JSONArray(str);
		}
		
		for (JSONObject object : courses.toJSONList()) {
			int id = object.getInt("Id");
			if (id == courseId) return;
		}
		
		courses.add(0, data);
		Localstorage.put(listUrl, courses.toString().getBytes());
	}
	
	/**
	 * Finds the downloaded template by its URL in responseMap and renders it with the context; the
	 * URL must already have been downloaded.
	 */
	private String renderFromURL(String url, JSONObject context) {
		CacheResponse response = this.responseMap.get(url);
		String template = response.getStringValue();
		return renderTemplate(template, context);
	}
	
	/**
	 * True when any ExamHistory entry of the user license has ActivityId equal to the given id; no
	 * license or an empty history gives false.
	 */
	private static boolean isCompleted(int id) {
		boolean completed = false;

		JSONObject userData = Utils.getUserLicense();
		if (userData != null) {
			JSONArray history = userData.optJSONArray("ExamHistory");
			if (history != null && !history.isEmpty()) {
				for (JSONObject exam : history.toJSONList()) {
					int activityId = exam.optInt("ActivityId", -1);
					if (activityId == id) {
						completed = true;
						break;
					}
				}
			}
		}

		return completed;
	}
	
	// Poll state.
	
	private JSONObject pollState(JSONObject poll, JSONObject content) {
		// Returns the saved answer entry for the poll's question under answers.<content Id>, or
		// null when that content has none.
		Object answers = Utils.getFromMap("answers." + content.get("Id"), jumpState);
		
		if (answers == null) return null;
		
		String question_id = poll.search("Question.Id").toString();
		
		return ((JSONObject) answers).optJSONObject(question_id);
	}

	// Add poll state from jump_state to Material content.
	
	private void addPollState(JSONObject content) {
		// Copies saved poll results onto Material poll items: IsTaken always, then, for taken
		// polls with an explanation, the explanation and the percentages by index, up to the
		// shorter of the two lists.
		if (!content.getString("Type").equals("Material")) return;
		JSONArray material = content.getJSONArray("Material");
		
		for (JSONObject mat : material.toJSONList()) {
			if (!mat.get("Type").equals("Poll")) continue;
			JSONObject savedPoll = pollState(mat, content);
			if (savedPoll == null) continue;
			
			Boolean is_taken = (Boolean) savedPoll.get("IsTaken");
			mat.put("IsTaken", is_taken);
			if (is_taken == null || is_taken == false) continue;
			
			JSONArray answers = mat.searchJSONArray("Question.Answers");
			JSONArray percentages = savedPoll.searchJSONArray("percentages");
			
			Object explanation = savedPoll.get("Explanation");
			if (explanation == null) continue;
			
			mat.getJSONObject("Question").put("Explanation", explanation);
			
			for (int i = 0; i < answers.size() && i < percentages.size(); i++) {
				JSONObject answer = answers.getJSONObject(i);
				answer.put("Percentage", percentages.get(i));
			}
		}
	}
	
	// Add user answer to content context dict.
	
	private void addAnswer(JSONObject answer, JSONObject question, boolean convertBoolToInt) {
		// Marks the question's answers from one saved entry. Single Select selects the answer
		// whose Id equals answer_id and gives it the decoded answer_text. Multi Select checks each
		// answer whose Id is in answer_ids; only checked ones with OtherLineMode keep an
		// AnswerText. Textbox puts the decoded text on the question. Other types are left alone.
		String type = (String) question.get("Type");
		
		switch (type) {
			case "Single Select" : {
				JSONArray answers = (JSONArray) question.get("Answers");
				if (answers != null) {
					for (JSONObject radio : answers.toJSONList()) {
						Integer radioId = (Integer) radio.get("Id");
						Integer answerId = (Integer) answer.get("answer_id");
						boolean selected = radioId != null && answerId != null && radioId.intValue() == answerId.intValue();
						
						if (convertBoolToInt) {
							radio.put("IsSelected", selected ? 1 : 0);
						} else {
							radio.put("IsSelected", selected);
						}
						
						if (selected) {
							String answer_text = (String) answer.get("answer_text");
							if (answer_text != null) {
								answer_text = Utils.decode(answer_text);
								radio.put("AnswerText", answer_text);
							}
						}
					}
				}
				break;
			}
			case "Multi Select" : {
				JSONArray answers = (JSONArray) question.get("Answers");
				for (JSONObject checkbox : answers.toJSONList()) {
					boolean checked = false;
					JSONArray answerIds = (JSONArray) answer.get("answer_ids");
					// Without answer_ids the loop stops at the first checkbox, leaving every
					// IsSelected value unchanged.
					if (answerIds == null) {
						break;
					}
					for (int i = 0; i < answerIds.size(); i++) {
						int aid = answerIds.optInt(i);
						if (aid == checkbox.optInt("Id")) {
							checked = true;
							break;
						}
					}

					if (convertBoolToInt) {
						checkbox.put("IsSelected", checked ? 1 : 0);
					} else {
						checkbox.put("IsSelected", checked);
					}

					boolean otherLineMode = checkbox.get("OtherLineMode") != null;
					
					if (checked && otherLineMode) {
						Object answer_text = answer.get("answer_text");
						if (answer_text != null) {
							checkbox.put("AnswerText", Utils.decode(answer_text.toString()));
						}
					} else {
						checkbox.remove("AnswerText");
					}
				}
				break;
			}
			case "Textbox" : {
				String answer_text = (String) answer.get("answer_text");
				if (answer_text != null) {
					answer_text = Utils.decode(answer_text);
					question.put("AnswerText", answer_text);
				}
				break;
			}
			default:
				break;
		}
	}

	// Create new HtmlView every time we want to change page.
	
	private void switchHtml() {
		// Adds a fresh HtmlView to the parent layout, removes the old one and destroys it 100 ms
		// later on the UI handler, then the calling thread sleeps 100 ms.
		final HtmlView old = htmlView;
		
		htmlView = new HtmlView(TroposphereActivity.getActivity());
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
		htmlView.disableZoom();
		htmlView.setController(this);
		htmlView.setHasIndicator(true);
		htmlView.setIndicator(view);
		
		htmlView.setWebChromeClient(
			new VideoClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Once a non-blank page reaches 100 percent, a task 50 ms later jumps to the
					// pending anchor, clearing the hash first, or scrolls to scroll_pos, then
					// resets both.
					if (newProgress == 100 && !((HtmlView) view).isBlank()) {
						TroposphereActivity.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								final HtmlView v = htmlView;
								if (v == null) return;
								if (anchor != null) {
									v.loadUrl(getAnchorUrl(""));
									v.loadUrl(getAnchorUrl(anchor));
								} else {
									v.scrollTo(0, scroll_pos);
								}
								anchor = null;
								scroll_pos = 0;
							}
						}, 50);
					}
				}
			}
		);
		
		LinearLayout layout = ((LinearLayout) view.findViewById(R.id.parent));
        layout.addView(htmlView);
        if (old != null) {
            layout.removeView(old);
            TroposphereActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    old.destroy();
                }
            }, 100);
        }
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Script URL that sets window.location.hash; intro gives #intro, and an empty string clears
	 * the hash.
	 */
	private String getAnchorUrl(String hash) {
		return Utils.format("javascript:(function() { window.location.hash='#%s';})()", hash);
	}
	
	/**
	 * Adds one to exams_passed or exams_failed for the user, posts both counts, and saves them.
	 */
	private void countAttemptStats(boolean success){
		String userId = Utils.getUserId("anonymous");
		JSONObject userData = this.getUserPreferences(userId);
		int passedExamsCount = userData.optInt("exams_passed");
		int failedExamsCount = userData.optInt("exams_failed");
		if (success) {
			userData.put("exams_passed", ++passedExamsCount);
		} else {
			userData.put("exams_failed", ++failedExamsCount);
		}

		NotificationCenter.postNotification(
		    "mycme_course.exam_attempt",
            "passed_exams_count", passedExamsCount,
            "failed_exams_count", failedExamsCount
        );

		this.saveUserPreferences(userId, userData);
	}
	
	/**
	 * Adds one completed course for the user, posts the new total and saves it; called when an
	 * accepted submission leads to the complete page.
	 */
	private void countCompletedCoursesStats(){
		String userId = Utils.getUserId("anonymous");
		JSONObject userData = this.getUserPreferences(userId);
		int coursesCompleted = userData.optInt("courses_completed") + 1;
		
		userData.put("courses_completed", coursesCompleted);
		
		NotificationCenter.postNotification(
		    "mycme_course.completed",
            "passed_exams_count", coursesCompleted
        );
		
		this.saveUserPreferences(userId, userData);
	}
	
	/**
	 * Returns the counters stored for userId, or a new object with all three at zero.
	 */
	private JSONObject getUserPreferences(String userId) {
		JSONObject data = new JSONObject(prefs().getString(USER_DATA_PREF, "{}"));
		JSONObject userData = data.optJSONObject(userId);
		if (userData == null) {
			userData = new JSONObject(
				"exams_passed", 0,
				"exams_failed", 0,
				"courses_completed", 0
			);
		}
		return userData;
	}
	
	/**
	 * Reads the stored map again, replaces only this user's entry and writes it back with apply,
	 * which does not wait for the write.
	 */
	private void saveUserPreferences(String userId, JSONObject userData){
	    SharedPreferences preferences = prefs();
		JSONObject data = new JSONObject(prefs().getString(USER_DATA_PREF, "{}"));
		data.put(userId, userData);
		preferences.edit().putString(USER_DATA_PREF, data.toString()).apply();
	}

	private static final String MY_CME_COURSE_PREFS = "my_cme_course";

	public SharedPreferences prefs() {
		return TroposphereActivity.getActivity().getSharedPreferences(MY_CME_COURSE_PREFS, Context.MODE_PRIVATE);
	}
	
	@Override
	public void onViewAttachedToWindow(View v) {
	}

	/**
	 * Leaving the window saves the state, subject to the checks in saveState.
	 */
	@Override
	public void onViewDetachedFromWindow(View v) {
		saveState();
	}
	
	/**
	 * Reads source_rect as a JSON array [left, top, width, height] in dp and returns pixel edges;
	 * with a dp2px factor of 2, [10,20,30,40] gives left 20, top 40, right 80, bottom 120. A
	 * missing parameter gives an empty Rect.
	 */
	public static Rect parseRect(String url) {
		String param = Utils.decodeParamFromUrl(url, "source_rect");
		Rect rect;
		if (TextUtils.isEmpty(param)) {
			rect = new Rect();
		} else {
			JSONArray array = new JSONArray(param);
			int left = Utils.dp2px(array.getInt(0));
			int top = Utils.dp2px(array.getInt(1));
			int right = left + Utils.dp2px(array.getInt(2));
			int bottom = top + Utils.dp2px(array.getInt(3));
			rect = new Rect(left, top, right, bottom);
		}
		return rect;
	}

	@NotificationMethod(messages = "app.orientation_changed")
	public void onOrientationChange() {
        if (hasPopover()) {
            popoverView.hide();
        }
	}

    private boolean hasPopover() {
        return popoverView != null && popoverView.isShowing();
    }


    /**
     * Answers actions from other modules: process fetches and prepares a course JSON, get_my_lists
     * returns the stored lists, get_progress returns a course's progress, while add_bookmark and
     * the two remove actions edit lists without notifying the listener. Unknown actions are
     * ignored.
     */
    @Override
	public void handleAction(String action, JSONObject params, Object sessionTag, NavigationManager.ActionRequestListener listener){
		switch (action) {
			case "process":{
				String url = params.getString("data_url");
				String defaultUrl = "http://cdn.example/app/1.2/config/troposphere.json";
				// data_url is resolved against a fixed default; an empty result replies with
				// status 400.
				url = Utils.realUrl(url, defaultUrl);
				if (TextUtils.isEmpty(url)){
					Utils.notifyAsyncListener(listener, new CacheResponse(400));
				} else {
					final CacheRequest request = new CacheRequest(
						url,
						new WebCache.AsyncRequestAdapter() {

							@Override
							public void requestFinished(CacheResponse response) {
								JSONObject json = response.getResources();
								JSONObject overview = json.getJSONObject("Overview");
								// Same seconds-to-milliseconds date formatting as handleResources,
								// with the multiply done in long.
								overview.put("PublishDateFormatted", Utils.formatDate(overview.getInt("PublishDate") * 1000L));
								overview.put("ExpirationDateFormatted", Utils.formatDate(overview.getInt("ExpirationDate") * 1000L));
								MyCmeUtils.processMyCMECourse(json);
								response.setValue(json);
								listener.requestFinished(response);
							}

							@Override
							public void requestFailed(CacheResponse response) {
								listener.requestFailed(response);
							}

							@Override
							public void processResponse(CacheResponse response) {
								response.getResources();
							}
						}
					);
					request.setTag(sessionTag);
					WebCache.getInstance().get(request);
				}
				break;
			}
			case "get_my_lists":
				getMyLists(listener, sessionTag);
				break;
			case "add_bookmark":
				JSONObject course = params.getJSONObject("course");
				addCourseToList(BOOKMARKED_LIST, course);
				break;
			case "remove_from_in_progress": {
				int id = params.getInt("id");
				removeFromList(id, IN_PROGRESS_LIST);
				break;
			}
			case "remove_from_bookmarks": {
				int id = params.getInt("id");
				removeFromList(id, BOOKMARKED_LIST);
				break;
			}
			case "get_progress": {
				int id = params.getInt("course_id");
				JSONObject progress = new JSONObject("progress", MyCmeUtils.getMyCmeCourseProgress(id));
				CacheResponse response = CacheResponse.jsonResponse(action, progress.toString().getBytes());
				Utils.notifyAsyncListener(listener, response);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Logged-in users first fetch their account data, from which the paid list is built; otherwise
	 * the paid list is built from null.
	 */
	private void getMyLists(final WebCache.AsyncRequestListener listener, Object sessionTag) {
		if (Environment.getInstance().optBoolean("is_logged_in")) {
            String updateAction = Utils.createActionUrl("haymarketlogin", "get_user_data", null);
			CacheRequest request = new CacheRequest(updateAction, new WebCache.AsyncRequestAdapter() {
				public void requestFinished(CacheResponse response) {
					finishMyListRequest(response.getResources(), listener);
				}

				public void requestFailed(CacheResponse response) {
					listener.requestFailed(response);
				}

				public void processResponse(CacheResponse response) {
					response.getResources();
				}
			});
			request.setTag(sessionTag);
			WebCache.getInstance().get(request);
		} else {
			this.finishMyListRequest(null, listener);
		}
	}

	/**
	 * Replies with the bookmarked, in_progress and paid arrays in one JSON response.
	 */
	private void finishMyListRequest(JSONObject userData, WebCache.AsyncRequestListener listener) {
		JSONObject result = new JSONObject();
		result.put("bookmarked", getMyList("bookmarked"));
		result.put("in_progress", getMyList("in_progress"));
		result.put("paid", Utils.getPaidActivities(userData));
		Utils.notifyAsyncListener(listener, CacheResponse.jsonResponse("get_my_lists", result.toString().getBytes()));
	}
	
	/**
	 * A list that is not found, any status other than 200, yields an empty array.
	 */
	private JSONArray getMyList(String list) {
		String user_id = Utils.getUserId("anonymous");
		String url = Utils.format("http://localstorage/mycme/user/%s/%s", user_id, list);
		CacheResponse response = WebCache.getInstance().get(url);
		if (response.getStatusCode() == 200) {
			JSONArray courses = Utils.json2list(response.getStringValue());
			return MyCmeUtils.processMyCMECoursesList(courses, false, false);
		} else {
			return new JSONArray();
		}
	}
	
	/**
	 * After login or registration each anonymous list is moved under the user's id.
	 */
	@NotificationMethod(messages = { "haymarket.login", "haymarket.registration" })
	public void copyCourses() {
		String userId = Utils.getUserId();
		for (String data : new String[]{PAID_LIST, BOOKMARKED_LIST, IN_PROGRESS_LIST}) {
			this.copyCourse(userId, data);
		}
	}
	
	/**
	 * Copies the anonymous list only when the user has no list of that name (status 404); the
	 * anonymous list is deleted in every case, even when the user already had one or a read
	 * throws.
	 */
	private void copyCourse(String userId, String data) {
        WebCache webCache = WebCache.getInstance();
        String userDataUrl = "http://localstorage/mycme/user/" + userId + "/" + data;
        String anonymousDataUrl = "http://localstorage/mycme/user/anonymous/" + data;
        try {
            CacheResponse userDataResponse = webCache.get(userDataUrl);
            if (userDataResponse.getStatusCode() != 404) {
                return;
            }
            CacheResponse anonymousDataResponse = webCache.get(anonymousDataUrl);
            if (anonymousDataResponse.getStatusCode() == 200) {
                WebCache.put(userDataUrl, new HashMap<String, String>(), anonymousDataResponse.getData());
            }
        } finally {
            webCache.delete(anonymousDataUrl);
        }
	}

}
