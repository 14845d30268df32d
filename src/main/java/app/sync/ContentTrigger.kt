/*
 * Pairs a content Uri with a descendants flag and compares by value, so two triggers with equal
 * fields are equal and hash alike.
 */
package app.sync

import android.net.Uri

class ContentTrigger(val uri: Uri, val forDescendants: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentTrigger) return false
        return uri == other.uri && forDescendants == other.forDescendants
    }
    override fun hashCode(): Int = 31 * uri.hashCode() + forDescendants.hashCode()
}
