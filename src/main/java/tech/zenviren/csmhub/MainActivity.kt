/*
 * The launcher activity; ReactActivity registers it with the host on resume.
 */
package tech.zenviren.csmhub

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
