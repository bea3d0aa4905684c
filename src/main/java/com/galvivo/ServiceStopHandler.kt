/*
 * Function object that forwards a stop reason to onServiceStopRequest.
 */
package com.galvivo

internal class ServiceStopHandler(private val receiver: SimulAudioModule) : (String) -> Unit {
    override fun invoke(reason: String) { receiver.onServiceStopRequest(reason) }

}
