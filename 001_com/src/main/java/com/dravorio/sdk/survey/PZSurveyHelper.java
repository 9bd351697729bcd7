/*
 * Launches the survey activity and turns its result into a listener callback. showSurveys stores
 * the listener and starts the activity with request code 2. The host activity must forward its
 * onActivityResult here. A result code 3 carrying JSON is then parsed into a code and message for
 * the stored listener.
 */
package com.dravorio.sdk.survey;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PZSurveyHelper {
    /**
     * Each showSurveys call replaces this listener, so overlapping surveys all report to the last
     * one.
     */
    SurveyListener mSurveyListener;
    private static PZSurveyHelper _instance;

    private PZSurveyHelper() {
    }

    public static PZSurveyHelper getInstance() {
        if (_instance == null) {
            synchronized (PZSurveyHelper.class) {
                if (_instance == null) {
                    _instance = new PZSurveyHelper();
                }
            }
        }
        return _instance;
    }

    public void showSurveys(Activity activity, String surveyId, SurveyListener surveyListener) {
        this.mSurveyListener = surveyListener;
        Intent intent = new Intent();
        intent.setClass(activity, PZSurveyActivity.class);
        intent.putExtra("surveyId", surveyId);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * A survey closed without close, for example by back press, returns RESULT_CANCELED. That
     * fails the check below, so no callback follows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2: survey request code, 3: survey finished result code
        if (requestCode == 2 && resultCode == 3) {
            String json = data.getStringExtra("json");
            try {
                // A reply that lacks code or message yields 0 and an empty string through optInt
                // and optString.
                JSONObject jsonObject = new JSONObject(json);
                if (mSurveyListener != null) {
                    mSurveyListener.onSurveyFinish(jsonObject.optInt("code"), jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface SurveyListener {
        void onSurveyFinish(int errorCode, String errorMsg);
    }
}
