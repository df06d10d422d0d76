package com.ralnotor.troposphere.utils;

import java.util.Calendar;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Continuing-education figures computed from the user's data.
 */
public class MyCmeUtils {

    /** This calendar year's progress: {Credits, Courses} of the exams taken in it (ExamDate in s). */
    public static JSONObject getMyCmeGoalProgress(JSONArray examHistory) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar date = Calendar.getInstance();
        double credits = 0;
        int courses = 0;
        for (int i = 0; examHistory != null && i < examHistory.size(); i++) {
            JSONObject exam = examHistory.getJSONObject(i);
            date.setTimeInMillis(exam.getLong("ExamDate") * 1000L);
            if (date.get(Calendar.YEAR) == year) {
                courses++;
                JSONObject credit = exam.optJSONObject("Credit");
                credits += credit == null ? 0 : ((Number) credit.get("Credits")).doubleValue();
            }
        }
        return new JSONObject("Credits", credits, "Courses", courses);
    }
}
