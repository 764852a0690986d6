/*
 * Receives each ad lifecycle event, one AdEventType per call.
 */
package vn.zentalix.vast.event

import app.ads.events.AdEventType

interface OnAdEventListener {
    fun onAdEventListener(event: AdEventType)
}
