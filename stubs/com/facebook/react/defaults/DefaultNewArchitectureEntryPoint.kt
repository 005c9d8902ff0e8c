/* Stand-in for React Native's new-architecture settings (see com/facebook/react/ReactNative.kt). */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
