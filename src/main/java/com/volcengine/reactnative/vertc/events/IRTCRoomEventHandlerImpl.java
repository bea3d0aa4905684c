/*
 * Forwards each overridden room callback from the RTC SDK to an injected BeanFactory.EventEmitter,
 * using the method's own name as the event name and passing its arguments in their declared order.
 * Most callbacks hand over the SDK objects, strings and numbers unchanged. The forward-stream
 * event, forward-stream state and subtitle callbacks instead turn each array element into a
 * HashMap of chosen fields and send one ArrayList of those maps. The emitter is the only state, so
 * the object keeps no memory of earlier events.
 */
package com.volcengine.reactnative.vertc.events;

import com.ss.bytertc.engine.RTCStream;
import com.ss.bytertc.engine.SubscribeConfig;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AVSyncState;
import com.ss.bytertc.engine.data.ForwardStreamEventInfo;
import com.ss.bytertc.engine.data.ForwardStreamStateInfo;
import com.ss.bytertc.engine.data.PublishState;
import com.ss.bytertc.engine.data.PublishStateChangeReason;
import com.ss.bytertc.engine.data.SubscribeState;
import com.ss.bytertc.engine.data.SubscribeStateChangeReason;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RemoteStreamStats;
import com.ss.bytertc.engine.type.SetRoomExtraInfoResult;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.type.SubtitleErrorCode;
import com.ss.bytertc.engine.type.SubtitleMessage;
import com.ss.bytertc.engine.type.SubtitleState;
import com.ss.bytertc.engine.type.UserVisibilityChangeError;
import com.volcengine.VolcApiEngine.BeanFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends the SDK's abstract room handler and also implements BeanFactory.EventReceiver, so a
 * single instance serves as both.
 */
public class IRTCRoomEventHandlerImpl extends IRTCRoomEventHandler implements BeanFactory.EventReceiver {
  /**
   * Public and not final, so assigning it sends later events to a different emitter; if it is
   * null, every callback throws NullPointerException.
   */
  public BeanFactory.EventEmitter ee;

  /**
   * Stores the emitter as given; nothing is sent during construction.
   */
  public IRTCRoomEventHandlerImpl(BeanFactory.EventEmitter emitter) {
    super();
    this.ee = emitter;
  }


  @Override
  public void onAVSyncStateChange(AVSyncState avSyncState) {
      ee.sendEvent("onAVSyncStateChange", avSyncState);
  }

  @Override
  public void onAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason stateReason) {
      // The four values go out positionally as roomId, userId, state, stateReason; changing this
      // order changes what a receiver finds at each position.
      ee.sendEvent("onAudioPublishStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onAudioStreamBanned(String roomId, boolean banned) {
      ee.sendEvent("onAudioStreamBanned", roomId, banned);
  }

  @Override
  public void onAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason stateReason) {
      ee.sendEvent("onAudioSubscribeStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onForwardStreamEvent(ForwardStreamEventInfo[] infos) {
    // Only roomId and event are copied, so the emitter gets plain maps instead of the SDK objects.
    // An empty array sends an empty list, and a null array throws at the for-each.
    ArrayList result = new ArrayList();
    
    // Two infos for rooms r1 and r2 produce two maps, {roomId: r1, event: ...} then {roomId: r2,
    // event: ...}, in the SDK's array order.
    for (ForwardStreamEventInfo info : infos) {
      HashMap item = new HashMap();
      item.put("roomId", info.roomId);
      item.put("event", info.event);
      result.add(item);
    }

    ee.sendEvent("onForwardStreamEvent", result);
  }

  @Override
  public void onForwardStreamStateChanged(ForwardStreamStateInfo[] infos) {
    // Each map carries roomId, state and error, so a list of three entries yields three maps of
    // three keys each.
    ArrayList result = new ArrayList();
    
    for (ForwardStreamStateInfo info : infos) {
      HashMap item = new HashMap();
      item.put("roomId", info.roomId);
      item.put("state", info.state);
      item.put("error", info.error);
      result.add(item);
    }

    ee.sendEvent("onForwardStreamStateChanged", result);
  }

  @Override
  public void onLeaveRoom(RTCRoomStats rtcRoomStats) {
      ee.sendEvent("onLeaveRoom", rtcRoomStats);
  }

  @Override
  public void onLocalStreamStats(LocalStreamStats localStreamStats) {
      ee.sendEvent("onLocalStreamStats", localStreamStats);
  }

  @Override
  public void onNetworkQuality(NetworkQualityStats localQuality, NetworkQualityStats[] remoteQualities) {
      // The remote array is sent as is, unlike the forward-stream and subtitle arrays, which are
      // flattened into maps.
      ee.sendEvent("onNetworkQuality", localQuality, remoteQualities);
  }

  @Override
  public void onPublishPrivilegeTokenWillExpire() {
      // Sends the event name with no payload; the other token-expiry callbacks do the same.
      ee.sendEvent("onPublishPrivilegeTokenWillExpire");
  }

  @Override
  public void onRemoteStreamStats(RemoteStreamStats remoteStreamStats) {
      ee.sendEvent("onRemoteStreamStats", remoteStreamStats);
  }

  @Override
  public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
      // The buffer is passed by reference without copying or rewinding, so its reader sees its
      // current position and limit.
      ee.sendEvent("onRoomBinaryMessageReceived", uid, message);
  }

  @Override
  public void onRoomError(int i) {
      // The raw int code goes out unchanged, with no mapping to an enum here; onRoomWarning does
      // the same.
      ee.sendEvent("onRoomError", i);
  }

  @Override
  public void onRoomExtraInfoUpdate(String key, String value, String lastUpdateUserId, long lastUpdateTimeMs) {
      // lastUpdateTimeMs stays a long, passed as the fourth argument after the updating user's id.
      ee.sendEvent("onRoomExtraInfoUpdate", key, value, lastUpdateUserId, lastUpdateTimeMs);
  }

  @Override
  public void onRoomMessageReceived(String s, String s1) {
      ee.sendEvent("onRoomMessageReceived", s, s1);
  }

  @Override
  public void onRoomMessageSendResult(long msgId, int error) {
      ee.sendEvent("onRoomMessageSendResult", msgId, error);
  }

  @Override
  public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
      ee.sendEvent("onRoomStateChanged", roomId, uid, state, extraInfo);
  }

  @Override
  public void onRoomStats(RTCRoomStats stats) {
      ee.sendEvent("onRoomStats", stats);
  }

  @Override
  public void onRoomWarning(int warn) {
      ee.sendEvent("onRoomWarning", warn);
  }

  @Override
  public void onScreenAudioPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason stateReason) {
      ee.sendEvent("onScreenAudioPublishStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onScreenAudioSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason stateReason) {
      ee.sendEvent("onScreenAudioSubscribeStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onScreenVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason stateReason) {
      ee.sendEvent("onScreenVideoPublishStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onScreenVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason stateReason) {
      ee.sendEvent("onScreenVideoSubscribeStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onSetRoomExtraInfoResult(long taskId, SetRoomExtraInfoResult result) {
      ee.sendEvent("onSetRoomExtraInfoResult", taskId, result);
  }

  @Override
  public void onStreamAdd(RTCStream stream) {
      ee.sendEvent("onStreamAdd", stream);
  }

  /**
   * The SDK's short parameter names are kept; s and b are sent as the first and second arguments.
   */
  @Override
  public void onStreamPublishSuccess(String s, boolean b) {
      ee.sendEvent("onStreamPublishSuccess", s, b);
  }

  @Override
  public void onStreamRemove(RTCStream stream, StreamRemoveReason stateReason) {
      ee.sendEvent("onStreamRemove", stream, stateReason);
  }

  @Override
  public void onStreamStateChanged(String roomId, String uid, int state, String extraInfo) {
      ee.sendEvent("onStreamStateChanged", roomId, uid, state, extraInfo);
  }

  @Override
  public void onStreamSubscribed(int i, String s, SubscribeConfig subscribeConfig) {
      ee.sendEvent("onStreamSubscribed", i, s, subscribeConfig);
  }

  @Override
  public void onSubscribePrivilegeTokenWillExpire() {
      ee.sendEvent("onSubscribePrivilegeTokenWillExpire");
  }

  @Override
  public void onSubtitleMessageReceived(SubtitleMessage[] messages) {
    // Six fields per message are copied into a map: userId, mode, text, language, sequence and
    // definite.
    ArrayList result = new ArrayList();
    
    // Three messages yield a list of three maps in the order received; an empty array sends an
    // empty list, and a null array throws.
    for (SubtitleMessage message : messages) {
      HashMap item = new HashMap();
      item.put("userId", message.userId);
      item.put("mode", message.mode);
      item.put("text", message.text);
      item.put("language", message.language);
      item.put("sequence", message.sequence);
      item.put("definite", message.definite);
      result.add(item);
    }

    ee.sendEvent("onSubtitleMessageReceived", result);
  }

  @Override
  public void onSubtitleStateChanged(SubtitleState state, SubtitleErrorCode errorCode, String msg) {
      ee.sendEvent("onSubtitleStateChanged", state, errorCode, msg);
  }

  @Override
  public void onTokenWillExpire() {
      ee.sendEvent("onTokenWillExpire");
  }

  @Override
  public void onUserBinaryMessageReceived(String uid, ByteBuffer byteBuffer) {
      ee.sendEvent("onUserBinaryMessageReceived", uid, byteBuffer);
  }

  @Override
  public void onUserJoined(UserInfo changed, int reason) {
      // The joined user's info is sent unchanged, with the reason as a plain int after it.
      ee.sendEvent("onUserJoined", changed, reason);
  }

  @Override
  public void onUserLeave(String s, int reason) {
      ee.sendEvent("onUserLeave", s, reason);
  }

  @Override
  public void onUserMessageReceived(String s, String s1) {
      ee.sendEvent("onUserMessageReceived", s, s1);
  }

  @Override
  public void onUserMessageSendResult(long msgId, int error) {
      ee.sendEvent("onUserMessageSendResult", msgId, error);
  }

  @Override
  public void onUserPublishScreenAudio(String s, String s1, boolean b) {
      ee.sendEvent("onUserPublishScreenAudio", s, s1, b);
  }

  @Override
  public void onUserPublishScreenVideo(String s, String s1, boolean b) {
      ee.sendEvent("onUserPublishScreenVideo", s, s1, b);
  }

  @Override
  public void onUserPublishStreamAudio(String s, String s1, boolean b) {
      ee.sendEvent("onUserPublishStreamAudio", s, s1, b);
  }

  @Override
  public void onUserPublishStreamVideo(String s, String s1, boolean b) {
      ee.sendEvent("onUserPublishStreamVideo", s, s1, b);
  }

  @Override
  public void onUserVisibilityChanged(boolean b, UserVisibilityChangeError userVisibilityChangeError) {
      // Sends the visibility flag first and the error second, matching the parameter order.
      ee.sendEvent("onUserVisibilityChanged", b, userVisibilityChangeError);
  }

  @Override
  public void onVideoPublishStateChanged(String roomId, String userId, PublishState state, PublishStateChangeReason stateReason) {
      ee.sendEvent("onVideoPublishStateChanged", roomId, userId, state, stateReason);
  }

  @Override
  public void onVideoStreamBanned(String s, boolean b) {
      ee.sendEvent("onVideoStreamBanned", s, b);
  }

  @Override
  public void onVideoSubscribeStateChanged(String roomId, String userId, SubscribeState state, SubscribeStateChangeReason stateReason) {
      // Same shape as the publish-state callbacks: roomId, userId, state and then the reason.
      ee.sendEvent("onVideoSubscribeStateChanged", roomId, userId, state, stateReason);
  }
}
