// Stand-in for React Native's OpenSourceMergedSoMapping: the library mapping that MainApplication hands SoLoader.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
