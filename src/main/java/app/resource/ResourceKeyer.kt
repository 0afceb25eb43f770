/*
 * Builds cache keys only for android.resource URIs, appending a key derived from the current
 * configuration; every other scheme yields null.
 */
package app.resource

import android.content.ContentResolver

class ResourceKeyer : Keyer<Uri, ResourceScope> {
    override fun keyOf(data: Uri, scope: ResourceScope): String? {
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            "$data:${ConfigurationKeys.of(scope.context.resources.configuration)}"
        } else {
            null
        }
    }
}
