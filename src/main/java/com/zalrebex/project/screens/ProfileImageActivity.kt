/*
 * Builds the screen in code: a black column whose photo takes all the height the delete button
 * leaves. The photo is decoded from a file path that ZangiProfileServiceImpl gives for the
 * intent's user key. Pressing delete only reports back to the caller and closes; this screen
 * removes no file itself.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl

/**
 * The user's profile photo at full size ("com.zalrebex.dial.PROFILE_IMAGE_KEY" names the user),
 * with a button that deletes it: the caller then gets "delete" back.
 */
class ProfileImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra("com.zalrebex.dial.PROFILE_IMAGE_KEY")
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black))
        val photo = ImageView(this).apply {
            id = R.id.profile_image_view
            transitionName = getString(R.string.profile_image_transition_name)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val profiles = ZangiProfileServiceImpl.getInstance()
        // When isFileExist reports the full-size file, its path is the avatar path with
        // "avatar.png" replaced by "image.png"; otherwise the avatar path itself is shown.
        val path = if (profiles.isFileExist(key, false)) {
            profiles.getProfileAvatarDir(key).replace("avatar.png", "image.png")
        } else {
            profiles.getProfileAvatarDir(key)
        }
        // decodeFile returns null for a missing or undecodable file, and then the view stays
        // empty.
        BitmapFactory.decodeFile(path)?.let { photo.setImageBitmap(it) }
        val delete = Button(this).apply {
            id = R.id.profile_image_delete
            setText(R.string.delete_photo)
            setOnClickListener {
                // The caller sees RESULT_OK with the extra "delete" and does the deleting itself.
                setResult(Activity.RESULT_OK, Intent().putExtra("delete", "delete"))
                finish()
            }
        }
        // Height 0 with weight 1 makes the photo fill whatever height the button does not use.
        root.addView(photo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(delete)
        setContentView(root)
    }
}
