// Stand-in for the Volcengine RTC SDK's event handler base classes: the SDK calls these methods; the binding's
// implementations override them. Every method the room handler implementation overrides, with its parameters.
package com.ss.bytertc.engine.handler

import com.ss.bytertc.engine.RTCStream
import com.ss.bytertc.engine.SubscribeConfig
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.AVSyncState
import com.ss.bytertc.engine.data.ForwardStreamEventInfo
import com.ss.bytertc.engine.data.ForwardStreamStateInfo
import com.ss.bytertc.engine.data.PublishState
import com.ss.bytertc.engine.data.PublishStateChangeReason
import com.ss.bytertc.engine.data.SubscribeState
import com.ss.bytertc.engine.data.SubscribeStateChangeReason
import com.ss.bytertc.engine.type.LocalStreamStats
import com.ss.bytertc.engine.type.NetworkQualityStats
import com.ss.bytertc.engine.type.RTCRoomStats
import com.ss.bytertc.engine.type.RemoteStreamStats
import com.ss.bytertc.engine.type.SetRoomExtraInfoResult
import com.ss.bytertc.engine.type.StreamRemoveReason
import com.ss.bytertc.engine.type.SubtitleErrorCode
import com.ss.bytertc.engine.type.SubtitleMessage
import com.ss.bytertc.engine.type.SubtitleState
import com.ss.bytertc.engine.type.UserVisibilityChangeError
import java.nio.ByteBuffer

/**
 * Declares none of the SDK's video engine callbacks (errors, warnings, first frames and more), so
 * an implementation that overrides any of them does not compile against this stub.
 */
abstract class IRTCVideoEventHandler

abstract class IRTCRoomEventHandler {
  open fun onAVSyncStateChange(state: AVSyncState?) {}
  open fun onAudioPublishStateChanged(roomId: String?, userId: String?, state: PublishState?, reason: PublishStateChangeReason?) {}
  open fun onAudioStreamBanned(roomId: String?, banned: Boolean) {}
  open fun onAudioSubscribeStateChanged(roomId: String?, userId: String?, state: SubscribeState?, reason: SubscribeStateChangeReason?) {}
  open fun onForwardStreamEvent(infos: Array<ForwardStreamEventInfo>?) {}
  open fun onForwardStreamStateChanged(infos: Array<ForwardStreamStateInfo>?) {}
  open fun onLeaveRoom(stats: RTCRoomStats?) {}
  open fun onLocalStreamStats(stats: LocalStreamStats?) {}
  open fun onNetworkQuality(localQuality: NetworkQualityStats?, remoteQualities: Array<NetworkQualityStats>?) {}
  open fun onPublishPrivilegeTokenWillExpire() {}
  open fun onRemoteStreamStats(stats: RemoteStreamStats?) {}
  open fun onRoomBinaryMessageReceived(uid: String?, message: ByteBuffer?) {}
  open fun onRoomError(err: Int) {}
  open fun onRoomExtraInfoUpdate(key: String?, value: String?, lastUpdateUserId: String?, lastUpdateTimeMs: Long) {}
  open fun onRoomMessageReceived(uid: String?, message: String?) {}
  open fun onRoomMessageSendResult(msgId: Long, error: Int) {}
  open fun onRoomStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {}
  open fun onRoomStats(stats: RTCRoomStats?) {}
  open fun onRoomWarning(warn: Int) {}
  open fun onScreenAudioPublishStateChanged(roomId: String?, userId: String?, state: PublishState?, reason: PublishStateChangeReason?) {}
  open fun onScreenAudioSubscribeStateChanged(roomId: String?, userId: String?, state: SubscribeState?, reason: SubscribeStateChangeReason?) {}
  open fun onScreenVideoPublishStateChanged(roomId: String?, userId: String?, state: PublishState?, reason: PublishStateChangeReason?) {}
  open fun onScreenVideoSubscribeStateChanged(roomId: String?, userId: String?, state: SubscribeState?, reason: SubscribeStateChangeReason?) {}
  open fun onSetRoomExtraInfoResult(taskId: Long, result: SetRoomExtraInfoResult?) {}
  open fun onStreamAdd(stream: RTCStream?) {}
  open fun onStreamPublishSuccess(userId: String?, screen: Boolean) {}
  open fun onStreamRemove(stream: RTCStream?, reason: StreamRemoveReason?) {}
  open fun onStreamStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {}
  open fun onStreamSubscribed(state: Int, userId: String?, config: SubscribeConfig?) {}
  open fun onSubscribePrivilegeTokenWillExpire() {}
  open fun onSubtitleMessageReceived(messages: Array<SubtitleMessage>?) {}
  open fun onSubtitleStateChanged(state: SubtitleState?, errorCode: SubtitleErrorCode?, message: String?) {}
  open fun onTokenWillExpire() {}
  open fun onUserBinaryMessageReceived(uid: String?, message: ByteBuffer?) {}
  open fun onUserJoined(userInfo: UserInfo?, reason: Int) {}
  open fun onUserLeave(uid: String?, reason: Int) {}
  open fun onUserMessageReceived(uid: String?, message: String?) {}
  open fun onUserMessageSendResult(msgId: Long, error: Int) {}
  open fun onUserPublishScreenAudio(roomId: String?, uid: String?, published: Boolean) {}
  open fun onUserPublishScreenVideo(roomId: String?, uid: String?, published: Boolean) {}
  open fun onUserPublishStreamAudio(roomId: String?, uid: String?, published: Boolean) {}
  open fun onUserPublishStreamVideo(roomId: String?, uid: String?, published: Boolean) {}
  open fun onUserVisibilityChanged(visible: Boolean, error: UserVisibilityChangeError?) {}
  open fun onVideoPublishStateChanged(roomId: String?, userId: String?, state: PublishState?, reason: PublishStateChangeReason?) {}
  open fun onVideoStreamBanned(uid: String?, banned: Boolean) {}
  open fun onVideoSubscribeStateChanged(roomId: String?, userId: String?, state: SubscribeState?, reason: SubscribeStateChangeReason?) {}
}
