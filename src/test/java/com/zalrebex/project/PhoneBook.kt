/*
 * Stands in for the device's contacts provider in Robolectric tests. install stores the rows,
 * grants READ_CONTACTS to the application and registers the provider under
 * ContactsContract.AUTHORITY. After that, query answers the phone-numbers URI with those rows and
 * any other URI with an empty cursor, and the write methods change nothing.
 */
package com.zalrebex.project

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's contacts: a row (contact id, name, number) a number. */
class PhoneBook : ContentProvider() {
    /**
     * The cursor uses the caller's projection as its column names. Each row has five values in the
     * order id, name, null, number, null, and MatrixCursor rejects a row whose length differs from
     * the projection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            if (uri == Phone.CONTENT_URI) people.forEach { (id, name, number) -> addRow(arrayOf(id, name, null, number, null)) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Kept in the companion, so rows from one install are shared by every instance until the
         * next install replaces them. Each inner list is destructured as id, name and number, so
         * it needs at least three elements.
         */
        private var people = emptyList<List<String>>()

        /** The phone holds people's rows, and the app may read them. */
        fun install(vararg rows: List<String>) {
            people = rows.toList()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
            Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        }
    }
}
