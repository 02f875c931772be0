package com.dalverix.typerks.firebase

/**
 * File-level tag, separate from the "RegIntentService" tag in RegistrationIntentService's
 * companion.
 */
private const val LOG_TAG = "MyFirebaseService"
