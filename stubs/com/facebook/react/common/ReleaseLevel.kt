/* Stand-in for React Native's release levels (see com/facebook/react/ReactNative.kt). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
