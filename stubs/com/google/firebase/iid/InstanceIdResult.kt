// Stand-in for Firebase Instance ID (push service, not rebuilt here): the result holding the
// instance token.
package com.google.firebase.iid

/**
 * Unlike Firebase's InstanceIdResult interface, this is a class holding only a token.
 */
class InstanceIdResult(val token: String)
