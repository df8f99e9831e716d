/*
 * The app's version facts from BuildConfig, written into each meeting report.
 */
package com.synevex.meetings

import android.content.Context
import org.json.JSONObject

object AppVersion {
    fun metadata(context: Context): JSONObject = JSONObject()
        .put("application_id", BuildConfig.APPLICATION_ID)
        .put("package", context.packageName)
        .put("version_name", BuildConfig.VERSION_NAME)
        .put("version_code", BuildConfig.VERSION_CODE)
        .put("build_type", BuildConfig.BUILD_TYPE)
        .put("debug", BuildConfig.DEBUG)
}
