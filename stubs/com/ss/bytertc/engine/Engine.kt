// Stand-in for the Volcengine RTC SDK's com.ss.bytertc.engine types that the binding names (the SDK is not served).
package com.ss.bytertc.engine

class RTCRoomConfig
class RTCStream
class SubscribeConfig
class SysStats
class UserInfo
