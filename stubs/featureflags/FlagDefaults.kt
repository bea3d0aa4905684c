// Stand-ins for React Native's feature-flag defaults, one set per release level (package "featureflags"):
// nothing native reads flags here, so each set is a plain value that ReactNativeFeatureFlagsCxxInterop keeps.
package featureflags

class FirstLevelFlagDefaults

class SecondLevelFlagDefaults

class ThirdLevelFlagDefaults
