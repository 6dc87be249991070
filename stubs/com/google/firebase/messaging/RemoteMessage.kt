// Stand-in for Firebase Cloud Messaging (push service, not rebuilt here): a push message and its
// data payload.
package com.google.firebase.messaging

/**
 * Built straight from a data map, where the Firebase class is built from a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
