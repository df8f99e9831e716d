/*
 * Runs a meeting's cleanup steps one after another. A step that throws is recorded in errors by its
 * name and the next step still runs, so one failure cannot leave later resources open.
 */
package com.synevex.meetings

import org.json.JSONArray

class CleanupSteps {
    val errors = JSONArray()

    fun run(name: String, step: () -> Unit) {
        try { step() } catch (error: Exception) {
            errors.put("$name: ${error.message ?: error.javaClass.simpleName}")
        }
    }
}
