// Stand-in for the SurveyMonkey SDK: asks for the survey of a collector hash as an activity for result (no hosted survey)
package com.surveymonkey.surveymonkeyandroidsdk

import android.app.Activity
import android.content.Intent

class SurveyMonkey {
    fun startSMFeedbackActivityForResult(activity: Activity, requestCode: Int, collectorHash: String) {
        // Needs an activity handling this action, unlike the SDK's own screen.
        activity.startActivityForResult(Intent(ACTION_SURVEY).putExtra(EXTRA_COLLECTOR_HASH, collectorHash), requestCode)
    }

    companion object {
        const val ACTION_SURVEY = "com.surveymonkey.surveymonkeyandroidsdk.SURVEY"
        const val EXTRA_COLLECTOR_HASH = "collectorHash"
    }
}
