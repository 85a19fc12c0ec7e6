/*
 * Lets the user pick one image through the system's content picker and hands back a private copy
 * of it. onCreate starts the picker, and onActivityResult copies the chosen content into a new
 * file under PathManager.TEMP_DIR. It returns that file's absolute path in the PHOTO_URI extra, or
 * RESULT_CANCELED when the pick was cancelled, came back without data or could not be copied. The
 * activity finishes in every case.
 */
package com.zalrebex.project.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import java.io.File
import java.io.IOException

/**
 * The app's gallery: the user picks a photo from the device's photos; it is copied into the app's
 * temp folder and its path goes back to the caller as "com.zalrebex.dial.PHOTO_URI".
 */
class ZangiFileGalleryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first start: after a recreation the picker is already open and its result
        // still comes here, so starting it again would open a second one.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_REQUEST)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A foreign request code, a cancelled pick or a result without a uri all end as
        // RESULT_CANCELED.
        if (requestCode != PICK_REQUEST || resultCode != Activity.RESULT_OK || uri == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        try {
            val dir = File(PathManager.TEMP_DIR)
            // mkdirs does nothing when the folder already exists.
            dir.mkdirs()
            // The millisecond time keeps names of separate picks apart. The .jpg suffix is fixed,
            // whatever the image's real type.
            val copy = File(dir, "picked_" + System.currentTimeMillis() + ".jpg")
            // use closes both streams, even when copyTo throws.
            contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
            setResult(Activity.RESULT_OK, Intent().putExtra("com.zalrebex.dial.PHOTO_URI", copy.absolutePath))
        } catch (e: IOException) {
            Log.e(TAG, "picked photo not copied: " + e.message)
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val DESTINATION = "com.zalrebex.dial.GALLERY_DESTINATION"
        private const val PICK_REQUEST = 1
        private const val TAG = "ZangiFileGallery"
    }
}
