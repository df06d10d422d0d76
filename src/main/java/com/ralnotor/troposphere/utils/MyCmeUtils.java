/*
 * Prepares continuing-education course data for display. processMyCMECourse adds Is<Type> flags to
 * a single course. processMyCMECoursesList filters a course list against the user license's exam
 * history and attaches progress from getMyCmeCourseProgress, which reads the state stored in
 * Localstorage. getMyCmeGoalProgress totals this year's exams.
 */
package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.Localstorage;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Continuing-education helpers: course JSON prepared for the mustache templates, the learner's
 * progress kept in localstorage by the course screen, and credits earned this year.
 */
public class MyCmeUtils {

    /**
     * Mustache cannot compare strings, so every content, material and question gets a flag named
     * after its Type: "Post-Test" gives IsPostTest, "Single Select" IsSingleSelect, "Poll" IsPoll.
     */
    public static void processMyCMECourse(JSONObject course) {
        for (JSONObject content : course.getJSONArray("Contents").toJSONList()) {
            flagType(content);
            JSONArray items = content.optJSONArray("Material");
            // Material and Questions may be absent, and list turns a missing array into an empty
            // one. A material's nested Question is flagged too.
            for (JSONObject material : list(items)) {
                flagType(material);
                flagType(material.optJSONObject("Question"));
            }
            items = content.optJSONArray("Questions");
            for (JSONObject question : list(items)) {
                flagType(question);
            }
        }
    }

    private static List<JSONObject> list(JSONArray array) {
        return array == null ? Collections.<JSONObject>emptyList() : array.toJSONList();
    }

    private static void flagType(JSONObject item) {
        if (item != null && item.get("Type") != null) {
            // Every character except ASCII letters and digits is dropped before the prefix is
            // added, and the flag is always true.
            item.put("Is" + item.get("Type").toString().replaceAll("[^A-Za-z0-9]", ""), true);
        }
    }

    /**
     * The courses of a stored list, each with its "Progress" ({Amount}); without the expired ones
     * when dropExpired and without those in the user's exam history when dropCompleted.
     */
    public static JSONArray processMyCMECoursesList(JSONArray courses, boolean dropExpired, boolean dropCompleted) {
        JSONObject license = Utils.getUserLicense();
        JSONArray history = license == null ? null : license.optJSONArray("ExamHistory");
        JSONArray result = new JSONArray();
        for (JSONObject course : courses.toJSONList()) {
            // A course without an Id uses -1, which also matches history exams that have no
            // ActivityId.
            int id = course.optInt("Id", -1);
            Integer expires = course.searchInt("Overview.ExpirationDate");
            // ExpirationDate is in seconds; multiplying by 1000L does the arithmetic in long, so
            // the milliseconds cannot overflow int.
            boolean expired = expires != null && expires * 1000L < System.currentTimeMillis();
            boolean completed = false;
            // With no license or no exam history, nothing counts as completed.
            for (JSONObject exam : list(history)) {
                completed |= exam.optInt("ActivityId", -1) == id;
            }
            if (!(dropExpired && expired) && !(dropCompleted && completed)) {
                JSONObject item = new JSONObject(course);
                item.put("Progress", new JSONObject("Amount", getMyCmeCourseProgress(id)));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The percentage of the course the user has reached, from the state the course screen saved:
     * 0 before the course is opened; the first content counts as half a step, the
     * course-complete page as 100.
     */
    public static Number getMyCmeCourseProgress(int courseId) {
        // The state is keyed by course id and by the current user id, or by "anonymous" when there
        // is no user.
        byte[] data = Localstorage.get(Utils.format("http://localstorage/mycme/user/%s/course_state/%s.json",
                Utils.getUserId("anonymous"), courseId));
        if (data == null || data.length == 0) {
            return 0;
        }
        JSONObject state = new JSONObject(data);
        Number length = (Number) state.get("content_length");
        Number progress = (Number) state.get("progress");
        if (length == null) {
            return 0;
        }
        // Example: content_length 4 with progress 0 gives 0.5 / 4 = 12%, progress 2 gives 50% and
        // progress 4 gives 100%. The result is truncated, not rounded.
        float reached = progress == null || progress.intValue() == 0 ? 0.5f : progress.floatValue();
        return (int) (100 * reached / length.floatValue());
    }

    /** The credits and courses of this calendar year's exams (ExamDate in epoch seconds): {Year, Credits, Courses}. */
    public static JSONObject getMyCmeGoalProgress(JSONArray examHistory) {
        // Both the current year and each exam's year are taken in GMT, so they agree with each
        // other whatever the device's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int year = calendar.get(Calendar.YEAR);
        double credits = 0;
        int courses = 0;
        for (JSONObject exam : list(examHistory)) {
            // An exam without ExamDate reads as 1970 and never counts. A Credits value that is not
            // a number adds nothing, but that exam still counts as a course.
            calendar.setTimeInMillis(exam.optLong("ExamDate", 0) * 1000L);
            if (calendar.get(Calendar.YEAR) == year) {
                courses++;
                Object earned = exam.search("Credit.Credits");
                credits += earned instanceof Number ? ((Number) earned).doubleValue() : 0;
            }
        }
        return new JSONObject("Year", year, "Credits", credits, "Courses", courses);
    }
}
