// Stand-in for the phone's contacts provider: answers PhoneLookup filter queries from the numbers it holds.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    val numbers = mutableListOf<String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // Each row is all nulls, unlike the real contacts provider, which returns the
            // contact's data.
            numbers.filter { PhoneNumberUtils.compare(it, uri.lastPathSegment) }.forEach { newRow() }
        }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
