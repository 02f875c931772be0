/*
 * Event kinds whose key string MessageAPI sends as the event_type field.
 */
package com.dalverix.typerks.notification

enum class EventType(val key: String) {
    GEOFENCE("LOCATION_GEOFENCE")
}
