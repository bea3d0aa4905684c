/*
 * Binds the RTC SDK's video and room event handler types to their local implementations in
 * BeanFactory and appends a fixed set of SDK classes to the shared Util.JsonAbleClass list. The
 * single entry point, init, is synchronized and guarded by a static flag, so the work runs once
 * per class load however many threads call it. The list belongs to Util; this class only appends
 * to it and never reads or removes entries.
 */
package com.volcengine.reactnative.vertc.events;

import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCStream;
import com.ss.bytertc.engine.SubscribeConfig;
import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AVSyncState;
import com.ss.bytertc.engine.data.AudioMixingError;
import com.ss.bytertc.engine.data.AudioMixingState;
import com.ss.bytertc.engine.data.AudioPlaybackDevice;
import com.ss.bytertc.engine.data.AudioPropertiesInfo;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.DataMessageSourceType;
import com.ss.bytertc.engine.data.DeadLockMsg;
import com.ss.bytertc.engine.data.ForwardStreamEventInfo;
import com.ss.bytertc.engine.data.ForwardStreamStateInfo;
import com.ss.bytertc.engine.data.FrameUpdateInfo;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.LocalAudioStreamError;
import com.ss.bytertc.engine.data.LocalAudioStreamState;
import com.ss.bytertc.engine.data.MuteState;
import com.ss.bytertc.engine.data.PublishState;
import com.ss.bytertc.engine.data.PublishStateChangeReason;
import com.ss.bytertc.engine.data.RecordingInfo;
import com.ss.bytertc.engine.data.RecordingProgress;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.RemoteStreamKey;
import com.ss.bytertc.engine.data.RemoteVideoConfig;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.StreamSycnInfoConfig;
import com.ss.bytertc.engine.data.SubscribeState;
import com.ss.bytertc.engine.data.SubscribeStateChangeReason;
import com.ss.bytertc.engine.data.VideoDenoiseMode;
import com.ss.bytertc.engine.data.VideoDenoiseModeChangedReason;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.data.VideoSuperResolutionMode;
import com.ss.bytertc.engine.data.VideoSuperResolutionModeChangedReason;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.AudioDeviceType;
import com.ss.bytertc.engine.type.AudioDumpStatus;
import com.ss.bytertc.engine.type.AudioRecordingErrorCode;
import com.ss.bytertc.engine.type.AudioRecordingState;
import com.ss.bytertc.engine.type.EchoTestResult;
import com.ss.bytertc.engine.type.EffectErrorType;
import com.ss.bytertc.engine.type.FirstFramePlayState;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.HardwareEchoDetectionResult;
import com.ss.bytertc.engine.type.LocalProxyError;
import com.ss.bytertc.engine.type.LocalProxyState;
import com.ss.bytertc.engine.type.LocalProxyType;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStreamError;
import com.ss.bytertc.engine.type.LocalVideoStreamState;
import com.ss.bytertc.engine.type.MediaDeviceError;
import com.ss.bytertc.engine.type.MediaDeviceState;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.NetworkDetectionLinkType;
import com.ss.bytertc.engine.type.NetworkDetectionStopReason;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.PerformanceAlarmMode;
import com.ss.bytertc.engine.type.PerformanceAlarmReason;
import com.ss.bytertc.engine.type.PublicStreamErrorCode;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RecordingErrorCode;
import com.ss.bytertc.engine.type.RecordingState;
import com.ss.bytertc.engine.type.RemoteStreamStats;
import com.ss.bytertc.engine.type.RemoteStreamSwitch;
import com.ss.bytertc.engine.type.RemoteVideoState;
import com.ss.bytertc.engine.type.RemoteVideoStateChangeReason;
import com.ss.bytertc.engine.type.RenderError;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.SEIStreamUpdateEvent;
import com.ss.bytertc.engine.type.SetRoomExtraInfoResult;
import com.ss.bytertc.engine.type.SourceWantedData;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.type.SubtitleErrorCode;
import com.ss.bytertc.engine.type.SubtitleMessage;
import com.ss.bytertc.engine.type.SubtitleState;
import com.ss.bytertc.engine.type.UserVisibilityChangeError;
import com.ss.bytertc.engine.type.VideoDeviceType;
import com.ss.bytertc.engine.utils.LogUtil;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.ArrayList;

public class ClassHelper {
  /**
   * Set to true only as the last step of init; since init is synchronized, a second caller waits
   * for the first and then sees true.
   */
  private static boolean initialized = false;

  /**
   * Locks on the ClassHelper class object, so concurrent callers run the body one after another.
   */
  public synchronized static void init() {
    // Makes repeat calls a no-op. ArrayList keeps duplicates, so without this guard each call
    // would append every class below again.
    if (initialized) return;
    // The interface is the key and the local subclass the value; the room handler below is bound
    // the same way.
    BeanFactory.register(IRTCVideoEventHandler.class, IRTCVideoEventHandlerImpl.class);
    BeanFactory.register(IRTCRoomEventHandler.class, IRTCRoomEventHandlerImpl.class);

    // The local variable refers to Util's static list itself, not a copy, so every add below
    // changes the shared list directly.
    ArrayList classes = Util.JsonAbleClass;
    // Entries are appended in the order written here, after whatever the list already holds.
    classes.add(SysStats.class);
    classes.add(AudioMixingError.class);
    classes.add(AudioMixingState.class);
    classes.add(AudioPlaybackDevice.class);
    classes.add(AudioRoute.class);
    classes.add(DataMessageSourceType.class);
    classes.add(DeadLockMsg.class);
    classes.add(FrameUpdateInfo.class);
    classes.add(LocalAudioPropertiesInfo.class);
    classes.add(LocalAudioStreamError.class);
    classes.add(LocalAudioStreamState.class);
    classes.add(MuteState.class);
    classes.add(RecordingInfo.class);
    classes.add(RecordingProgress.class);
    classes.add(RemoteAudioPropertiesInfo.class);
    classes.add(RemoteAudioState.class);
    classes.add(RemoteAudioStateChangeReason.class);
    classes.add(RemoteStreamKey.class);
    classes.add(StreamIndex.class);
    classes.add(StreamSycnInfoConfig.class);
    classes.add(VideoDenoiseMode.class);
    classes.add(VideoDenoiseModeChangedReason.class);
    classes.add(VideoFrameInfo.class);
    classes.add(VideoSuperResolutionMode.class);
    classes.add(VideoSuperResolutionModeChangedReason.class);
    // The handler interface is listed alongside the data and enum types it works with.
    classes.add(IRTCVideoEventHandler.class);
    classes.add(AudioDeviceType.class);
    classes.add(AudioDumpStatus.class);
    classes.add(AudioRecordingErrorCode.class);
    classes.add(AudioRecordingState.class);
    classes.add(EchoTestResult.class);
    classes.add(EffectErrorType.class);
    classes.add(FirstFramePlayState.class);
    classes.add(FirstFrameSendState.class);
    classes.add(HardwareEchoDetectionResult.class);
    classes.add(LocalProxyError.class);
    classes.add(LocalProxyState.class);
    classes.add(LocalProxyType.class);
    classes.add(LocalVideoStreamError.class);
    classes.add(LocalVideoStreamState.class);
    classes.add(NetworkDetectionLinkType.class);
    classes.add(NetworkDetectionStopReason.class);
    classes.add(PerformanceAlarmMode.class);
    classes.add(PerformanceAlarmReason.class);
    classes.add(PublicStreamErrorCode.class);
    classes.add(RecordingErrorCode.class);
    classes.add(RecordingState.class);
    classes.add(RemoteStreamSwitch.class);
    classes.add(RemoteVideoState.class);
    classes.add(RemoteVideoStateChangeReason.class);
    classes.add(RenderError.class);
    classes.add(RtcUser.class);
    classes.add(SEIStreamUpdateEvent.class);
    classes.add(SourceWantedData.class);
    classes.add(VideoDeviceType.class);
    classes.add(LogUtil.class);
    // Most entries from here on are types that IRTCRoomEventHandlerImpl's callbacks receive, for
    // example RTCStream in onStreamAdd and SubscribeConfig in onStreamSubscribed.
    classes.add(RTCStream.class);
    classes.add(SubscribeConfig.class);
    classes.add(UserInfo.class);
    classes.add(AVSyncState.class);
    classes.add(ForwardStreamEventInfo.class);
    classes.add(ForwardStreamStateInfo.class);
    classes.add(IRTCRoomEventHandler.class);
    classes.add(LocalStreamStats.class);
    classes.add(MediaStreamType.class);
    classes.add(NetworkQualityStats.class);
    classes.add(RTCRoomStats.class);
    classes.add(RemoteStreamStats.class);
    classes.add(SetRoomExtraInfoResult.class);
    classes.add(StreamRemoveReason.class);
    classes.add(SubtitleErrorCode.class);
    classes.add(SubtitleMessage.class);
    classes.add(SubtitleState.class);
    classes.add(UserVisibilityChangeError.class);
    classes.add(PublishStateChangeReason.class);
    classes.add(PublishState.class);
    classes.add(SubscribeStateChangeReason.class);
    classes.add(SubscribeState.class);
    classes.add(RemoteVideoConfig.class);
    classes.add(RTCRoomConfig.class);
    classes.add(MediaDeviceState.class);
    classes.add(MediaDeviceError.class);
    classes.add(AudioPropertiesInfo.class);
    // Reached only if every register and add above completed; if one throws, the flag stays false
    // and the next call runs the whole body again.
    initialized = true;
  }
}
