package tech.zenviren.csmhub.update

import androidx.core.content.FileProvider

/**
 * FileProvider of the hub's own, for offering the downloaded update apk to the system installer.
 */
class HubUpdateFileProvider : FileProvider()
