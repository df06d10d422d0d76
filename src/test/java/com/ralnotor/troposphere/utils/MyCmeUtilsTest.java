/*
 * Checks MyCmeUtils against course state saved in Localstorage and against an exam history.
 * Progress takes the position reached out of content_length, with the first content counted as
 * half a step. The credits summary counts only exams from the current year.
 */
package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;

import com.ralnotor.troposphere.cache.Localstorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telvono.JSONArray;
import org.telvono.JSONObject;

/** Course progress from the state the course screen keeps, and the credits of this year. */
@RunWith(RobolectricTestRunner.class)
public class MyCmeUtilsTest {

    /**
     * Writes the JSON that getMyCmeCourseProgress is expected to read for the "anonymous" user,
     * keyed by course id.
     */
    private static void saveState(String user, int courseId, Object progress, int length) {
        Localstorage.put("http://localstorage/mycme/user/" + user + "/course_state/" + courseId + ".json",
                new JSONObject("progress", progress, "content_length", length).toString().getBytes());
    }

    @Test
    public void progressIsTheShareOfContentsReachedWithTheFirstAsHalfAStep() {
        // With no saved state the result is 0, not null.
        assertEquals(0, MyCmeUtils.getMyCmeCourseProgress(7).intValue());
        saveState("anonymous", 7, null, 4);
        // A null progress with length 4 is half a step: 0.5 / 4 = 12.5%, truncated to 12. Progress
        // 3 gives 75 and progress 4 gives 100.
        assertEquals(12, MyCmeUtils.getMyCmeCourseProgress(7).intValue());
        saveState("anonymous", 7, 3, 4);
        assertEquals(75, MyCmeUtils.getMyCmeCourseProgress(7).intValue());
        saveState("anonymous", 7, 4, 4);
        assertEquals(100, MyCmeUtils.getMyCmeCourseProgress(7).intValue());
    }

    @Test
    public void goalProgressCountsOnlyThisYearsExams() {
        // In seconds, because ExamDate is compared as Unix seconds.
        long now = System.currentTimeMillis() / 1000;
        JSONArray history = new JSONArray();
        history.add(new JSONObject("ExamDate", now, "Credit", new JSONObject("Credits", 1.5)));
        history.add(new JSONObject("ExamDate", now));
        // Set 732 days back, so it falls in an earlier calendar year whatever today is. Its 4
        // credits must therefore be ignored.
        history.add(new JSONObject("ExamDate", now - 2 * 366 * 86400L, "Credit", new JSONObject("Credits", 4)));
        JSONObject goal = MyCmeUtils.getMyCmeGoalProgress(history);
        assertEquals(1.5, ((Number) goal.get("Credits")).doubleValue(), 0);
        // The exam without a Credit still counts as a course, giving 2 courses but only 1.5
        // credits.
        assertEquals(2, goal.get("Courses"));
    }
}
