// Stand-in for the Volcengine RTC SDK's com.ss.bytertc.engine.type types that the binding names; SubtitleMessage
// carries the public fields that the room handler reads.
package com.ss.bytertc.engine.type

class SubtitleMessage(
  @JvmField val userId: String?,
  @JvmField val mode: Int,
  @JvmField val text: String?,
  @JvmField val language: String?,
  @JvmField val sequence: Int,
  @JvmField val definite: Boolean,
)

/**
 * These are empty classes here. In the SDK, many are enums or carry public fields (RTCRoomStats
 * has its counters), and none of these exist in the stub.
 */
class AudioDeviceType
class AudioDumpStatus
class AudioRecordingErrorCode
class AudioRecordingState
class EchoTestResult
class EffectErrorType
class FirstFramePlayState
class FirstFrameSendState
class HardwareEchoDetectionResult
class LocalProxyError
class LocalProxyState
class LocalProxyType
class LocalStreamStats
class LocalVideoStreamError
class LocalVideoStreamState
class MediaDeviceError
class MediaDeviceState
class MediaStreamType
class NetworkDetectionLinkType
class NetworkDetectionStopReason
class NetworkQualityStats
class PerformanceAlarmMode
class PerformanceAlarmReason
class PublicStreamErrorCode
class RTCRoomStats
class RecordingErrorCode
class RecordingState
class RemoteStreamStats
class RemoteStreamSwitch
class RemoteVideoState
class RemoteVideoStateChangeReason
class RenderError
class RtcUser
class SEIStreamUpdateEvent
class SetRoomExtraInfoResult
class SourceWantedData
class StreamRemoveReason
class SubtitleErrorCode
class SubtitleState
class UserVisibilityChangeError
class VideoDeviceType
