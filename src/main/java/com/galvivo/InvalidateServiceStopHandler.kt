/*
 * Private function object passing a stop reason to onServiceStopRequest.
 */
package com.galvivo

private class InvalidateServiceStopHandler(
    private val receiver: com.galvivo.SimulAudioModule,
) : (String) -> Unit {
    override fun invoke(reason: String) { receiver.onServiceStopRequest(reason) }

}
