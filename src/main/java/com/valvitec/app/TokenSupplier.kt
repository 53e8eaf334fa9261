package com.valvitec.app

/** Supplies the bearer token in force right now. */
fun interface TokenSupplier {
    /**
     * The token may differ between calls, so read it when needed; null when signed out.
     */
    fun current(): String?
}
