/*
 * Bundles three optional strings (result, detail, error), compared by value.
 */
package com.valvitec.app

data class RespondOutcome(val result: String?, val detail: String?, val error: String?)
