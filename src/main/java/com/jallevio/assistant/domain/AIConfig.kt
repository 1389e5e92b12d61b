package com.jallevio.assistant.domain

/** Default provider settings and network timeouts. */
object AIConfig {
    const val PROVIDER = "Custom Provider"
    const val BASE_URL = ""
    const val MODEL = ""
    /**
     * Both timeouts are in seconds; reads get three times the connect limit.
     */
    const val CONNECT_TIMEOUT_SECONDS = 30L
    const val READ_TIMEOUT_SECONDS = 90L
}
