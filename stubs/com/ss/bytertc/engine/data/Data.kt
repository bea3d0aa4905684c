// Stand-in for the Volcengine RTC SDK's com.ss.bytertc.engine.data types that the binding names; the forward-stream
// infos carry the public fields that the room handler reads.
package com.ss.bytertc.engine.data

class ForwardStreamEventInfo(@JvmField val roomId: String?, @JvmField val event: Int)
class ForwardStreamStateInfo(@JvmField val roomId: String?, @JvmField val state: Int, @JvmField val error: Int)

class AVSyncState
class AudioMixingError
class AudioMixingState
class AudioPlaybackDevice
class AudioPropertiesInfo
class AudioRoute
class DataMessageSourceType
class DeadLockMsg
class FrameUpdateInfo
class LocalAudioPropertiesInfo
class LocalAudioStreamError
class LocalAudioStreamState
class MuteState
class PublishState
class PublishStateChangeReason
class RecordingInfo
class RecordingProgress
class RemoteAudioPropertiesInfo
class RemoteAudioState
class RemoteAudioStateChangeReason
class RemoteStreamKey
class RemoteVideoConfig
class StreamIndex
class StreamSycnInfoConfig
class SubscribeState
class SubscribeStateChangeReason
class VideoDenoiseMode
class VideoDenoiseModeChangedReason
class VideoFrameInfo
class VideoSuperResolutionMode
class VideoSuperResolutionModeChangedReason
