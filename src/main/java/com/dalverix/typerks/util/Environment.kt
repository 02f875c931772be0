package com.dalverix.typerks.util

/**
 * Each environment carries all four base URLs, so switching environment never mixes hosts from
 * different tiers.
 */
enum class Environment(val offersApiUrl: String,
                       val mobileWebUrl: String,
                       val messageApiUrl: String,
                       val mmsUrl: String) {
    /**
     * Both entries must supply every URL; a new property needs a value in each entry.
     */
    PRODUCTION(
            offersApiUrl = "https://offer.service.example",
            mobileWebUrl = "https://mobile.service.example",
            messageApiUrl = "https://message-api.service.example",
            mmsUrl = "https://mms.service.example"
    ),
    STAGE(
            offersApiUrl = "https://offer-stage.service.example",
            mobileWebUrl = "https://mobile.service-stage.example",
            messageApiUrl = "https://message-api.service-stage.example",
            mmsUrl = "https://mms-stage.service.example"
    ),
    /**
     * The back-end stand-in of stubs/ on this machine.
     */
    LOCAL(
            offersApiUrl = "http://localhost:8089",
            mobileWebUrl = "http://localhost:8089/mobile",
            messageApiUrl = "http://localhost:8089",
            mmsUrl = "http://localhost:8089"
    );
}

// This line chooses the environment for the whole app: the system property "typerks.environment"
// names it (LOCAL for the stand-in of stubs/), else PRODUCTION.
val environment = Environment.valueOf(System.getProperty("typerks.environment", Environment.PRODUCTION.name))
