// Stand-in for the Volcengine RTC SDK's LogUtil, which the binding only names.
package com.ss.bytertc.engine.utils

class LogUtil
