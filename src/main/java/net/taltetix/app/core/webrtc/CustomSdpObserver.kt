package net.taltetix.app.core.webrtc

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Base observer for creating and setting session descriptions: logs each result; subclasses
 * override what they handle and call super.
 */
open class CustomSdpObserver : SdpObserver {

    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        Log.d("SdpObserver", "onCreateSuccess: ${sessionDescription.type}")
    }

    override fun onSetSuccess() {
        Log.d("SdpObserver", "onSetSuccess")
    }

    override fun onCreateFailure(error: String?) {
        Log.e("SdpObserver", "onCreateFailure: $error")
    }

    override fun onSetFailure(error: String?) {
        Log.e("SdpObserver", "onSetFailure: $error")
    }
}
