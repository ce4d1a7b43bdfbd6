// Stand-in for the SurveyMonkey SDK's SMError: the error a failed survey returns in its result
package com.surveymonkey.surveymonkeyandroidsdk.utils

class SMError(message: String? = null) : Exception(message)
