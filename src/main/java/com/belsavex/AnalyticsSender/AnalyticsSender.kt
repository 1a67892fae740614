/*
 * Turns an app event name plus a JSON string of parameters into a Firebase Analytics event.
 * sendEvent parses the JSON first, so malformed data throws JSONException before anything is
 * logged. It renames four app event names to Firebase's predefined events and passes any other
 * name through unchanged. It then copies every JSON key into a parameter bundle, typing each value
 * by its runtime class, and logs the event.
 */
package com.belsavex.AnalyticsSender

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.swissmedmobile.logger.Logger
import org.json.JSONException
import org.json.JSONObject

class AnalyticsSender {
    companion object {
        private const val LOGIN_EVENT = "login"
        private const val REGISTRATION_EVENT = "registered"
        private const val APP_OPEN_EVENT = "moved_foreground"
        private const val SCREEN_VIEW_EVENT = "dialog_opened"

        private const val DIALOG_NAME_PARAM = "dialog_name"

        @Throws(JSONException::class)
        @JvmStatic
        fun sendEvent(type: String, data: String) {
            Logger.str("AnalyticsSender::sendEvent($type, $data)")

            val jo = JSONObject(data)
            // Map the app's own event names onto Firebase's predefined events
            var eventName = type
            // Names not listed here, for example "purchase", are logged under their own name.
            when (type) {
                LOGIN_EVENT      -> eventName = FirebaseAnalytics.Event.LOGIN
                REGISTRATION_EVENT -> eventName = FirebaseAnalytics.Event.SIGN_UP
                APP_OPEN_EVENT   -> eventName = FirebaseAnalytics.Event.APP_OPEN
                SCREEN_VIEW_EVENT -> eventName = FirebaseAnalytics.Event.SCREEN_VIEW
            }

            val firebaseAnalytics = Firebase.analytics
            val pb = ParametersBuilder()
            val keys = jo.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                if (k == DIALOG_NAME_PARAM) {
                    // The app's dialog name is reported under Firebase's screen-name parameter,
                    // always as a string.
                    pb.param(FirebaseAnalytics.Param.SCREEN_NAME, jo.get(k).toString())
                } else {
                    val value = jo.get(k)
                    // Numbers keep a numeric type, so {"count": 3} becomes the long 3 and
                    // {"ratio": 0.5} the double 0.5. Booleans, nested objects, arrays and JSON
                    // null all fall through to strings, so true becomes "true".
                    when (value) {
                        is Double,
                        is Float -> pb.param(k, jo.getDouble(k))
                        is Long,
                        is Int -> pb.param(k, jo.getLong(k))
                        else -> pb.param(k, value.toString())
                    }
                }
            }
            firebaseAnalytics.logEvent(eventName, pb.bundle)
        }
    }
}
