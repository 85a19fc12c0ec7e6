/*
 * Shows and edits the signed-in user's own profile (first and last name and avatar) in one of two
 * modes chosen by the "is_from_registration" argument: a registration step built on AddProfileUi
 * with a continue button, or a settings page inflated from a layout with account number, password,
 * document status and sign-out rows. An avatar change runs: consent dialog, then camera or
 * gallery, then onActivityResult, then beginCrop, then the cropper result handed to the profile
 * service, then the PROFILE_PICTURE_INTENT observer. The observer updates hashcode and sets
 * isphotochange. A later commit in editProfileWithoutMenu or profileEditDoneClickFunctional then
 * uploads or deletes the image on the service. hashcode, isphotochange, isWithoutMenu and
 * myProfile are shared by these steps. onCreateView must assign the views before any handler or
 * observer runs.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.briliant.BriliantSpecificRequest
import com.zalrebex.project.core.briliantengine.AddDocument
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ServiceResultEnum
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.register.RegistrationManager
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.ui.AddProfileUi
import com.zalrebex.project.screens.utils.setTextViewTint
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.ZProgressBar
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView

import com.zalrebex.project.R

import java.io.File
import java.util.Locale

/**
 * Fragment for the user's own profile. It observes keyboard height so the registration layout can
 * be shifted while the soft keyboard is open.
 */
class ScreenMyAccount : BaseScreen(), ZKeyboardHeightObserver {
    /**
     * Looked up by updatePasswordManually. Its generated-password flag decides
     * isUserEnteredPassword and the wording of the password row.
     */
    var registrationInfo: RegistrationInfo? = null
    /**
     * Largest keyboard height, in pixels, seen by the registration layout listener, counting only
     * values over 100. onKeyboardHeightChanged applies it, and onDestroy stores it under
     * Constants.KEYBOARD_HEIGHT.
     */
    private var lastQvazyKeyboardHeight = 0
    /**
     * Document page address taken from the last successful GET_DOCUMENT_STATUS reply. It is still
     * null before the first reply and is passed as is to openAddDocumentPage.
     */
    private var url: String? = null
    /**
     * Only created in registration mode. While it is null, changeViewHeight and the layout
     * listener in onViewCreated do nothing.
     */
    private var addProfileUi: AddProfileUi? = null

    private var myProfile: Profile? = null

    /**
     * Current registered id. Picture broadcasts and notifications are accepted only when their
     * user-number extra equals it, and it keys the avatar file paths and new Profile objects.
     */
    private var mye164number: String? = null

    /**
     * Image hash of the current avatar, where empty means no avatar. It picks the add or edit
     * label, whether the delete option is offered, and whether a commit uploads or deletes the
     * image.
     */
    private var hashcode: String = ""
    /**
     * One debounce timestamp shared by the sign-out, password, purchase and add-document rows, so
     * a tap on any of them also blocks the others for the debounce window.
     */
    private var mLastClickTime: Long = 0
    /**
     * Path of the last picked or cropped image. The PROFILE_PICTURE_INTENT observer decodes it,
     * and it falls back to the stored avatar path set in onCreateView.
     */
    private var photoUri: Uri? = null

    /**
     * Runs at construction, before any view exists, so it only reads the cached profile and id and
     * seeds hashcode from the profile's img. It touches no views.
     */
    init {
        myProfile = ZangiProfileServiceImpl.getInstance().getMyProfile()
        if (myProfile != null) {
            hashcode = myProfile?.img ?: ""
        }
        mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.BALANCE_FRAGMENT)
    }

    /**
     * Opens the camera either right away, when hasPermission returns true, or later from its
     * callback when the user allows the request.
     */
    private fun openCamera() {
        if (ZangiPermissionUtils.hasPermission(activity, 1011, true) { _, allow ->
                if (allow) {
                    _openCamera()
                }
            })
            _openCamera()
    }

    /**
     * Starts the capture with the camera request code, which onActivityResult uses to pick the
     * camera branch.
     */
    private fun _openCamera() {
        dispatchTakePictureIntent(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA)
    }

    /**
     * Opens the app's own gallery in profile-image mode. onActivityResult reads the chosen file
     * path from the "com.zalrebex.dial.PHOTO_URI" extra.
     */
    private fun _openGallery() {
        val intent = BaseScreen.getScreenService()
        intent.openZangiFileGalleryActivityForResult(this@ScreenMyAccount, DestinationType.SELECT_IMAGE_FOR_PROFILE, PROFILE_PICKER_REQUEST_CODE, null)
    }

    /**
     * Same permission pattern as openCamera: open now when hasPermission returns true, otherwise
     * open from the callback only if access is allowed.
     */
    private fun openGallery() {
        if (ZangiPermissionUtils.hasPermission(activity, 1007, true) { _, allow ->
                if (allow) {
                    _openGallery()
                }
            }) {
            _openGallery()
        }
    }

    /**
     * Registers two NotificationCenter observers owned by this fragment. onDestroy removes both
     * together with removeObserver(this).
     */
    private fun addObserver() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT) { obj ->
            val intent = obj as? Intent
            // Notifications for other users' pictures are ignored, since only an exact match with
            // the current registered id passes.
            val number = intent?.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
            // Re-read on every notification so the comparison uses the id registered at that
            // moment.
            mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
            if (number != null && number == mye164number) {
                // A notification that has the type extra reports a deletion. One without it
                // carries a new image to show.
                if (intent.hasExtra("com.zalrebex.dial.PROFILE_PICTURE_TYPE")) {
                    myProfile = ZangiProfileServiceImpl.getInstance().getMyProfile()
                    // The progress indicator is hidden whenever the deleted flag is present, but
                    // the avatar is reset only when the flag is true.
                    if (intent.hasExtra("com.zalrebex.dial.PROFILE_PICTURE_IS_DELETEED")) {
                        val isDeleted = intent.getBooleanExtra("com.zalrebex.dial.PROFILE_PICTURE_IS_DELETEED", false)
                        if (!isFromRegistrationPage) {
                            if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                        } else {
                            if (progressBar != null) progressBar!!.visibility = View.GONE
                        }
                        if (isDeleted) {
                            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                            editPhoto.setText(R.string.string_add)
                        }
                    }
                } else {
                    if (!isFromRegistrationPage) {
                        if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                    } else {
                        if (progressBar != null) progressBar!!.visibility = View.GONE
                    }
                    // photoUri keeps its previous value when no URI extra arrives, so the decode
                    // below then uses the last known path.
                    val resultUri = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.zalrebex.dial.PROFILE_PICTURE_HASH")) {
                        hashcode = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_HASH") ?: ""
                    }
                    if (resultUri != null) {
                        photoUri = Uri.parse(resultUri)
                    }
                    // Marks that the next commit must upload or delete the image on the service.
                    isphotochange = true
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 160
                    options.outHeight = avatarIcon.layoutParams.height
                    options.outWidth = avatarIcon.layoutParams.width
                    // decodeFile returns null for a missing or unreadable path. The avatar then
                    // stays unchanged and PROFILE_IMAGE_CHANGE is not posted.
                    val newBitmap = BitmapFactory.decodeFile(photoUri?.path, options)

                    if (newBitmap != null) {
                        avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(newBitmap, 0))
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_IMAGE_CHANGE, Intent())
                    }

                    // In registration mode the button label is set back to the continue text after
                    // the picture loads.
                    if (isFromRegistrationPage) {
                        continueBtn.text = MainApplication.mainContext.getString(R.string.continue_txt)
                    }
                    if (hashcode.isNotEmpty()) {
                        editPhoto.setText(R.string.my_account_photo_edit)
                    } else {
                        editPhoto.setText(R.string.string_add)
                    }
                    // Set when the picture flow started from the avatar or the profile image
                    // screen. The change is then committed at once instead of waiting for Done in
                    // the menu.
                    if (isWithoutMenu) {
                        editProfileWithoutMenu()
                    }
                }
            }
        }

        // Handles replies to the getDocumentStatus request sent from onResume. Any exception,
        // including a failed cast of the payload, clears the status text.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GET_DOCUMENT_STATUS) { obj ->
            try {
                val result = obj as ServiceResult<AddDocument>
                // Needs a non-null status, isOk, and SUCCESS. Any other reply clears the status
                // text and leaves the progress view as it was.
                if (result.status != null && result.isOk && result.status === ServiceResultEnum.SUCCESS) {
                    val context = context ?: MainApplication.mainContext
                    val addDocument = result.body
                    if (addDocument != null) {
                        // A reply without a url keeps the address from an earlier reply.
                        if (addDocument.url != null) {
                            url = addDocument.url
                        }
                        if (addDocument.documentStatus != null) {
                            val status = addDocument.documentStatus
                            // Only the exact, case-sensitive value "Accepted" gets the normal
                            // colour. Any other value turns the title red and shows the status in
                            // parentheses, so "Pending" becomes "(Pending)".
                            if (status?.equals("Accepted")!!) {
                                tvAddDocument.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
                                tvAddDocumentStatus.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
                                tvAddDocumentStatus.text = "(Accepted)"
                                progressDocumentStatus.visibility = View.GONE
                            } else {
                                tvAddDocument.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
                                tvAddDocumentStatus.text = "(" + addDocument.documentStatus + ")"
                                progressDocumentStatus.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    tvAddDocumentStatus.text = ""
                }
            } catch (e: Exception) {
                tvAddDocumentStatus.text = ""
            }
        }
    }

    /**
     * Shows a consent dialog before any picture options. Agree opens the take, choose or delete
     * list, and decline only dismisses.
     */
    private fun askEditPhoto() {
        val listener = DialogInterface.OnClickListener { dialog, which -> editPhotoClickFunctional() }
        val listenerNo = DialogInterface.OnClickListener { dialog, which -> dialog?.dismiss() }
        AlertDialogUtils.createContactPermissionDialog(activity, R.string.app_name, R.string.your_avatar_will_be_shared_with_other_users, R.string.agree, R.string.decline, listener, listenerNo, true)
    }

    /**
     * Checks the image type from the path. An unsupported type shows an alert, hides the progress
     * indicator and launches no cropper.
     */
    private fun beginCrop(source: Uri) {
        if (!ZangiFileUtils.isSupportedImageType(source.path)) {
            showCustomAlertText(context?.getString(R.string.not_supported_image_type))
            if (!isFromRegistrationPage) {
                if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
            } else {
                if (progressBar != null) progressBar!!.visibility = View.GONE
            }
            return
        }
        Uri.fromFile(getCroppedFile())

        // Starts the cropper with guidelines on and colours taken from app resources. The result
        // arrives in cropImage.
        cropImage.launch(
            CropImageContractOptions(
                source,
                CropImageOptions(
                    guidelines = CropImageView.Guidelines.ON,
                    progressBarColor = ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color),
                    activityBackgroundColor = ContextCompat.getColor(MainApplication.mainContext, R.color.background_color)
                )
            )
        )
    }

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the fragment is started. On success the cropped file path goes to
     * downloadImageFromStorage, and the progress indicator stays visible until the
     * PROFILE_PICTURE_INTENT observer hides it.
     */
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        when {
            result.isSuccessful -> {
                val uriContent = result.getUriFilePath(context ?: MainApplication.mainContext)
                ZangiProfileServiceImpl.getInstance().downloadImageFromStorage(uriContent)
            }
            else -> {
                // On cancel or failure the temporary cropped file is removed and the progress
                // indicator is hidden.
                deleteCroppedFile()
                if (!isFromRegistrationPage) {
                    if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                } else {
                    if (progressBar != null) progressBar!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Removes TEMP_DIR/cropped if it exists. It does nothing when the directory or file is absent.
     */
    private fun deleteCroppedFile() {
        val dir = File(PathManager.TEMP_DIR)
        if (dir.exists()) {
            val croppedFile = File(dir.path + "/cropped")
            if (croppedFile.exists()) {
                croppedFile.delete()
            }
        }
    }

    /**
     * Returns TEMP_DIR/cropped and creates the directory first. The file itself is not created.
     */
    private fun getCroppedFile(): File {
        val dir = File(PathManager.TEMP_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir.path + "/cropped")
    }

    private fun getSoftKeysHeight(windowManager: WindowManager): Int {
        val display = windowManager.defaultDisplay
        val realMetrics = DisplayMetrics()
        display.getRealMetrics(realMetrics)
        val realHeight = realMetrics.heightPixels
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return realHeight - metrics.heightPixels
    }

    /**
     * Read from the arguments at the start of onCreateView. Every handler branches on it to choose
     * the layout's views and the progress view to use: loadingProgres in settings mode or
     * progressBar in registration mode.
     */
    var isFromRegistrationPage = false

    private lateinit var progressDocumentStatus: ZProgressBar

    private lateinit var add_purchase: RelativeLayout
    /**
     * Number from the "D_ID_KEY" argument shown as the account. When it is empty, the stored
     * username or user number is shown instead.
     */
    var d_id = ""
    /**
     * Request code for the gallery. It is kept distinct from the camera (1954), password (4854)
     * and profile image (2017) codes because onActivityResult dispatches on it.
     */
    private val PROFILE_PICKER_REQUEST_CODE = 1945
    private var progressBar: ZProgressBar? = null
    private lateinit var progressWebView: ProgressBar
    private lateinit var passcode_title: TextView
    private lateinit var passcode_desc: TextView
    private var zipCode: String? = null
    private var userId: String? = null
    /**
     * True when the registration record shows a password the user set. It chooses the set or
     * change wording and whether sign-out warns about losing the account.
     */
    var isUserEnteredPassword = false
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA = 1954
    /**
     * The parameter is used as the request code. The capture is written to avatar.png in the
     * profile temp directory, and the path is remembered for onActivityResult.
     */
    private fun dispatchTakePictureIntent(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA: Int) {
        // If the app folders cannot be confirmed nothing is launched, and no progress indicator
        // has been shown yet.
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val dir = File(ZangiProfileServiceImpl.getInstance().getProfileTempDir())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir.path + "/avatar.png")
        // With EXTRA_OUTPUT the camera writes to the given file and returns no path, so
        // onActivityResult rebuilds the File from this field.
        mCurrentPhotoPath = file.absolutePath

        var photoURI: Uri?
        photoURI = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Uri.fromFile(file)
        } else {
            FileProvider.getUriForFile(
                requireActivity(),
                MainApplication.sharedInstance.getApplicationId() + ".provider",
                file
            )
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // Passes a capture size limit together with the output location.
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        // Ensure that there's a camera activity to handle the intent

        if (context != null && takePictureIntent.resolveActivity(context!!.packageManager) != null) {
            startActivityForResult(takePictureIntent, PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA)
        } else
            Log.e(TAG, "Activity with action android.media.action.IMAGE_CAPTURE not found")
    }
    private var mCurrentPhotoPath: String? = null

    /**
     * Dispatches on request code to the gallery, camera, password flow and profile image screen.
     * Every branch that receives an image ends in beginCrop. Any exception is logged and the
     * progress indicator is hidden.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        try {
            // Only a successful gallery result shows progress. A cancelled pick changes nothing.
            if (requestCode == PROFILE_PICKER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!isFromRegistrationPage) {
                        if (loadingProgres != null) loadingProgres!!.visibility = View.VISIBLE
                    } else {
                        if (progressBar != null) progressBar!!.visibility = View.VISIBLE
                    }
                    val uri = data?.getStringExtra("com.zalrebex.dial.PHOTO_URI")
                    // An empty path hides the indicator that was just shown and stops.
                    if (TextUtils.isEmpty(uri)) {
                        if (!isFromRegistrationPage) {
                            if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                        } else {
                            if (progressBar != null) progressBar!!.visibility = View.GONE
                        }
                        return
                    }
                    val file = File(uri!!)
                    if (file.exists()) {
                        val contentUri = Uri.fromFile(file)
                        beginCrop(contentUri)
                    }
                }
            } else if (requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA) {
                // With no remembered capture path there is no file to crop, so only the indicator
                // is hidden.
                if (TextUtils.isEmpty(mCurrentPhotoPath)) {
                    if (!isFromRegistrationPage) {
                        if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                    } else {
                        if (progressBar != null) progressBar!!.visibility = View.GONE
                    }
                    return
                }
                if (!isFromRegistrationPage) {
                    if (loadingProgres != null) loadingProgres!!.visibility = View.VISIBLE
                } else {
                    if (progressBar != null) progressBar!!.visibility = View.VISIBLE
                }
                val file = File(mCurrentPhotoPath!!)
                val contentUri = Uri.fromFile(file)

                // A cancelled or failed capture deletes the partial avatar.png so it cannot be
                // cropped later.
                if (resultCode != Activity.RESULT_OK) {
                    if (file.exists()) {
                        file.delete()
                    }

                    if (!isFromRegistrationPage) {
                        if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                    } else {
                        if (progressBar != null) progressBar!!.visibility = View.GONE
                    }
                    return
                }
                Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)

                beginCrop(contentUri)
            } else if (requestCode == 4854) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        val endResult = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                        Log.i(TAG, "onActivityResult() ActivityNavigation = " + endResult.name)
                        when (endResult) {
                            ActivityNavigation.SHOW_HOME_SCREEN -> {
                                updatePasswordManually()
                            }
                            else -> {
                            }
                        }
                    }
                }
            } else if (requestCode == PROFILE_IMAGE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = data?.getStringExtra("com.zalrebex.dial.PHOTO_URI")
                    val take_photo = data?.getStringExtra("take_photo")
                    if (resultUri != null) {
                        Log.d(TAG, "onActivityResult URI = $resultUri")
                        val file = File(resultUri)
                        if (file.exists()) {
                            val contentUri = Uri.fromFile(file)
                            beginCrop(contentUri)
                        }
                        // Makes the PROFILE_PICTURE_INTENT observer commit through
                        // editProfileWithoutMenu once cropping finishes.
                        isWithoutMenu = true
                    }
                    // A delete clears hashcode and commits at once. With isphotochange set and img
                    // empty, editProfileWithoutMenu takes its delete branch.
                    if (data?.getStringExtra("delete") != null && data.getStringExtra("delete") == "delete") {
                        isphotochange = true
                        hashcode = ""
                        avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                        editProfileWithoutMenu()
                    }
                    if (take_photo != null) {
                        if (!isFromRegistrationPage) {
                            if (loadingProgres != null) loadingProgres!!.visibility = View.VISIBLE
                        } else {
                            if (progressBar != null) progressBar!!.visibility = View.VISIBLE
                        }
                        val takeFile = File(take_photo)
                        val contentUri = Uri.fromFile(takeFile)
                        Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                        Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)

                        beginCrop(contentUri)
                        isWithoutMenu = true
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error during capture from camera e = " + ex.message)
            if (!isFromRegistrationPage) {
                if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
            } else {
                if (progressBar != null) progressBar!!.visibility = View.GONE
            }
        }
    }

    /**
     * Current mode of the settings page. setEditProfileViewsVisibility sets it, and
     * profileEditDoneClickFunctional reads it after the toggle to decide between saving and
     * starting an edit.
     */
    private var isInEditMode = false
    /**
     * Progress overlay of the settings layout. It stays null in registration mode, where
     * progressBar is used.
     */
    private var loadingProgres: RelativeLayout? = null
    private lateinit var accountFirstName: TextView
    private var accountDidNumber: TextView? = null
    private var shareLayout: LinearLayout? = null
    private var progressDid: ZProgressBar? = null
    private var accountContainer: View? = null
    private lateinit var editInfoContainer: View
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    private lateinit var editPhoto: TextView
    private lateinit var avatarIcon: ImageView
    private var accountTextView: TextView? = null

    private lateinit var continueBtn: TextView
    /**
     * Kept so a tap on the account name can switch the same menu icon and title as the menu item
     * does.
     */
    private var menuItem: MenuItem? = null
    /**
     * Only called in settings mode, the one mode that calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.my_account, menu)
        menuItem = menu.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    var keypadHeight = 0

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Entering or leaving edit mode from the menu resets isWithoutMenu, so picture results
        // wait for an explicit Done.
        if (id == R.id.edit_profile) {
            isWithoutMenu = false
            profileEditDoneClickFunctional(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    private val myRecentCallsOnClickListener = View.OnClickListener {
        redirectToZangiWab()
    }

    /**
     * Opens the web recents page for the user. It requires a non-null registered id at least as
     * long as the zip code. For id "37499123456" and zip "374", the username sent is "99123456"
     * and the country is "374".
     */
    private fun redirectToZangiWab() {
        val profileId = ZangiEngineUtils.getCurrentRegisteredUserId("")

        val zip = ZangiEngineUtils.getZipCode()
        val number = profileId!!.substring(zip.length, profileId.length)
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse(
                        activity?.getString(R.string.application_link) + "/en/home/login?username=" + number +
                                "&country=" + zip + "&uri_string=recents"))

        startActivity(intent)
    }

    private val editPhotoClickListener: (View) -> Unit = {
        askEditPhoto()
    }

    private var isphotochange = false

    /**
     * Builds the picture options list. With an avatar the list is take, choose and delete. Without
     * one only take and choose are shown, so index 2 is offered only when hashcode is non-empty.
     * Delete changes local state only, and the service call happens on the next commit.
     */
    private fun editPhotoClickFunctional() {
        val dlgAlert = AlertDialogUtils.getAlertDialog(activity)

        dlgAlert.setTitle(R.string.profile_photo_alert_titile)
        val item: Array<CharSequence>
        if (hashcode.isNotEmpty()) {
            item = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            item = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        dlgAlert.setItems(item) { dialog, item ->
            when (item) {
                0 -> openCamera()
                1 -> openGallery()
                2 -> {
                    isphotochange = true
                    hashcode = ""
                    avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                    editPhoto.setText(R.string.string_add)
                }
            }
        }
        val alert = dlgAlert.create()
        alert.setCanceledOnTouchOutside(true)
        // Shown only while the activity is alive. Any dismissal of the dialog, including picking
        // an item, sets isWithoutMenu back to false.
        if (activity != null && !requireActivity().isFinishing) {
            alert.show()
            val window = alert.window
            window?.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alert)

            alert.setOnDismissListener { dialog: DialogInterface? -> isWithoutMenu = false }
        }
    }

    /**
     * Commits the fields without the menu's Done. Null names are first set to "", and the field
     * text is used untrimmed. A name-only change sends state 4 and editOrAddProfile. A photo
     * change stops any upload, then uploads with state 3 when hashcode is set, or deletes "avatar"
     * with state 6 when it is empty.
     */
    private fun editProfileWithoutMenu() {
        hideKeyPad(editFirstName)
        val firstName = editFirstName.text.toString()
        val lastName = editLastName.text.toString()
        var istherechanges = true
        if (myProfile == null) {
            myProfile = Profile(mye164number)
        }
        if (myProfile?.firstName == null) {
            myProfile?.firstName = ""
        }
        if (myProfile?.lastName == null) {
            myProfile?.lastName = ""
        }
        if (myProfile?.firstName == firstName && myProfile?.lastName == lastName) {
            istherechanges = false
        } else {
            myProfile?.firstName = firstName
            myProfile?.lastName = lastName
        }
        // img always takes the current hashcode, so a cleared avatar reaches the service as an
        // empty value.
        myProfile?.img = hashcode

        setFirstLastName(myProfile)

        // When the photo also changed, only the photo branch runs, and the new names are saved
        // locally through setMyProfile.
        if (!isphotochange && istherechanges) {
            myProfile?.state = 4
            ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
            ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (isphotochange) {
            if (!myProfile?.img.isNullOrEmpty()) {
                myProfile?.state = 3
                ZangiProfileServiceImpl.getInstance().stopupload(myProfile?.key)
                ZangiProfileServiceImpl.getInstance().uploadProfileImage(myProfile, ZangiProfileServiceImpl.getInstance().profileImageTempDir, mye164number, "image")
            } else {
                myProfile?.state = 6
                ZangiProfileServiceImpl.getInstance().stopupload(myProfile?.key)
                ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile?.key, "avatar")
            }
            ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
            // Reset so that a later name-only commit is not sent as another photo change.
            isphotochange = false
        }
    }

    /**
     * Registration only: the keyboard Done action presses the continue button.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            continueBtn.callOnClick()
            return@OnEditorActionListener true
        }
        false
    }
    /**
     * Registration only: every edit in either name field enables the continue button.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val firstName = editFirstName.text.toString()
            val lastName = editLastName.text.toString()
            continueBtn.isEnabled = true
        }
    }

    /**
     * Called with username false from the menu or a tap on the name, which toggles edit mode
     * first. Called with true from onContinueClick, where edit mode is never entered, so
     * isInEditMode stays false and the call goes straight to saving.
     */
    private fun profileEditDoneClickFunctional(item: MenuItem?, username: Boolean) {
        if (!username) {
            // For accounts with an email, a blank first name blocks the toggle in both directions.
            // "   " becomes "" after whitespace removal, so the method returns.
            if (AppUserManager.isHaveEmail()) {
                val name = editFirstName.text.toString()
                if (TextUtils.isEmpty(name.replace("\\s".toRegex(), ""))) {
                    return
                }
            }
            // After this toggle, a false isInEditMode means Done was pressed and the data is
            // saved. A true value means editing has just started.
            setEditProfileViewsVisibility(!isInEditMode)
        } else {
            Log.e(TAG, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !username) {

                Log.e(TAG, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                ZangiProfileServiceImpl.getInstance().setMyProfile(null)
                return
            }
        }
        if (!isInEditMode) {
            if (item != null) {
                item.setIcon(R.drawable.ic_editor)
                item.setTitle(R.string.edit)
            }
            hideKeyPad(editFirstName)
            val firstName = editFirstName.text.toString()
            var tmpfname: String? = null
            // A name made only of whitespace becomes null and is stored as "". Any other text is
            // stored as typed, so " Ann " stays " Ann ".
            tmpfname = if (!TextUtils.isEmpty(firstName.replace("\\s".toRegex(), ""))) {
                editFirstName.text.toString()
            } else {
                null
            }
            val lastName = editLastName.text.toString()
            var tmplname: String? = null
            tmplname = if (!TextUtils.isEmpty(lastName.replace("\\s".toRegex(), ""))) {
                editLastName.text.toString()
            } else {
                null
            }
            var istherechanges = false
            if (myProfile != null) {
                if (tmpfname == myProfile!!.firstName && tmplname == myProfile!!.lastName) {
                    istherechanges = false
                } else {
                    myProfile!!.firstName = if (tmpfname != null) tmpfname else ""
                    myProfile!!.lastName = if (tmplname != null) tmplname else ""
                    istherechanges = true
                }
                myProfile!!.img = hashcode
            } else {
                // With no profile yet, one is created for the current id so the save has an object
                // to fill.
                myProfile = Profile(mye164number)
                if (tmpfname == myProfile!!.firstName && tmplname == myProfile!!.lastName) {
                    istherechanges = false
                } else {
                    myProfile!!.firstName = if (tmpfname != null) tmpfname else ""
                    myProfile!!.lastName = if (tmplname != null) tmplname else ""
                    istherechanges = true
                }
                myProfile!!.img = hashcode
            }

            setFirstLastName(myProfile)

            // Name-only change: it is marked in progress on the service before editOrAddProfile is
            // sent.
            if (!isphotochange && istherechanges) {
                Log.e(TAG, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile!!.state = 4
                ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
                ZangiProfileServiceImpl.getInstance().setEditOrAddProfileInProgress(true, myProfile!!.key)
                ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile!!.firstName, myProfile!!.lastName, myProfile!!.img, false)
            } else if (isphotochange) {
                if (!myProfile!!.img.isNullOrEmpty()) {
                    myProfile!!.state = 3
                    ZangiProfileServiceImpl.getInstance().stopupload(myProfile!!.key)
                    ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile!!.firstName, myProfile!!.lastName, myProfile!!.img, false)
                    ZangiProfileServiceImpl.getInstance().uploadProfileImage(myProfile, ZangiProfileServiceImpl.getInstance().profileImageTempDir, mye164number, "image")
                } else {
                    myProfile!!.state = 6
                    ZangiProfileServiceImpl.getInstance().stopupload(myProfile!!.key)
                    ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile!!.key, "avatar")
                    ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile!!.key, "image")
                }

                ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)

                isphotochange = false
            }
        } else {
            if (item != null) {
                item.setIcon(R.drawable.confirm)
                item.setTitle(R.string.done_btn)
            }
            showKeyPad(editFirstName)
            isphotochange = false
        }
    }

    /**
     * Switches between the view and edit containers. editInfoContainer exists only in the settings
     * layout and is never assigned in registration mode, hence the guards.
     */
    private fun setEditProfileViewsVisibility(isEditMode: Boolean) {
        if (isEditMode) {
            isInEditMode = true
            if (hashcode.isNotEmpty()) {
                editPhoto.setText(R.string.my_account_photo_edit)
            } else {
                editPhoto.setText(R.string.string_add)
            }
            editPhoto.visibility = View.VISIBLE
            if (!isFromRegistrationPage) {
                editInfoContainer.visibility = View.VISIBLE
            }
            accountContainer?.visibility = View.GONE
        } else {
            isInEditMode = false
            editPhoto.visibility = View.GONE
            if (!isFromRegistrationPage) {
                editInfoContainer.visibility = View.GONE
            }
            accountContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Moves the registration layout up by the given keyboard height. 0 restores it, and settings
     * mode has no layout to move.
     */
    private fun changeViewHeight(value: Int) {
        addProfileUi?.changeViewHeight(value)
    }

    /**
     * toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
     */
    private fun openKeyPad(view: View?) {
        val context = context
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Registered only in registration mode, so onDestroy unregisters it only in that mode.
     */
    private var profileBroadcastReceiverOnlyForReg: BroadcastReceiver? = null

    var isWithoutMenu = false
    /**
     * Reads the arguments first because every later step branches on isFromRegistrationPage. It
     * builds the chosen layout, wires the views shared by both modes, sets the initial name and
     * avatar, and only then registers receivers, observers and the keyboard provider that update
     * those views.
     */
    @SuppressLint("WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parentView: View
        if (arguments != null) {
            isFromRegistrationPage = requireArguments().getBoolean("is_from_registration", false)
            d_id = requireArguments().getString("D_ID_KEY", "")
        }
        if (isFromRegistrationPage) {
            addProfileUi = if (context != null) {
                val ctx = requireContext()
                AddProfileUi(ctx)
            } else
                AddProfileUi(MainApplication.mainContext)

            parentView = addProfileUi!!
            // Registration mode hides the host toolbar through screenManager, which needs the host
            // to be a RegistrationActivity.
            screenManager.setToolbarVisibility(false)
            screenManager.setBackIconVisibility(false)
            val currentRegisteredUserId = ZangiEngineUtils.getCurrentRegisteredUserId("")
            myProfile = ZangiProfileServiceImpl.getInstance().getMyProfile()
            if (myProfile == null) {
                // No cached profile is available yet, so the profile is requested from the server
                // for the current id.
                ZangiProfileServiceImpl.getInstance().getUserProfileFromServer(currentRegisteredUserId)
            }
            // Estimates the keyboard height as root height minus visible frame height minus status
            // bar. With a root of 2340, a 1400-pixel frame and an 80-pixel bar, the result is 860,
            // and only the largest value over 100 is kept.
            parentView.viewTreeObserver?.addOnGlobalLayoutListener {
                // Once the fragment is detached, resources cannot be reached, so late layout
                // passes are skipped.
                if (!isAdded) return@addOnGlobalLayoutListener
                val r = Rect()
                parentView.getWindowVisibleDisplayFrame(r)
                val screenHeight = parentView.rootView?.height ?: 0
                // difference between the root view and the visible frame, minus the status bar
                var keypadHeight = screenHeight - (r.bottom - r.top)
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    keypadHeight -= resources.getDimensionPixelSize(resourceId)
                }
                if (keypadHeight > 100) {
                    if (keypadHeight > lastQvazyKeyboardHeight) {
                        lastQvazyKeyboardHeight = keypadHeight
                        Log.d(TAG, "KEYBOARD HEIGHT = " + keypadHeight)
                    }
                }
            }

        } else {
            parentView = inflater.inflate(R.layout.screen_my_account, container, false)
            setHasOptionsMenu(true)
            progressDid = parentView.findViewById<ZProgressBar>(R.id.progress_d_id)
            accountDidNumber = parentView.findViewById(R.id.account)
            // Without a D_ID_KEY argument the stored username config value is shown. Either way
            // the spinner is hidden at once.
            if (d_id.isEmpty()) {
                accountDidNumber?.setText(ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""))
                progressDid?.visibility = View.GONE
            } else {
                accountDidNumber?.text = d_id
                progressDid?.visibility = View.GONE
            }
            progressWebView = parentView.findViewById(R.id.progressbar)

            progress_purchase = parentView.findViewById(R.id.progress_purchase)
            webView = parentView.findViewById(R.id.web_view)
            webView.settings.javaScriptEnabled = true
            tvAddDocument = parentView.findViewById(R.id.tv_add_document)
            tvAddDocumentStatus = parentView.findViewById(R.id.add_document_status)
            progressDocumentStatus = parentView.findViewById(R.id.progress_document_status)
            addDocumentLayout = parentView.findViewById(R.id.add_document_layout)
            add_purchase = parentView.findViewById(R.id.add_purchase)
            // The purchase row is hidden. Its click only applies the debounce and warns when
            // offline.
            add_purchase.visibility = View.GONE
            add_purchase.setOnClickListener {
                // 1500 ms debounce on the shared timestamp: taps at 10.0 s and 11.2 s are treated
                // as one, and a tap at 11.6 s is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                if (!ZangiNetworkService.isOnline()) {
                    Toast.makeText(context, getString(R.string.not_connected), Toast.LENGTH_SHORT).show()
                }
            }
            addDocumentLayout.visibility = View.VISIBLE
            addDocumentLayout.setOnClickListener {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // Opens the document page with url, which may still be null before the first
                // status reply. The page opens right away or after the permission is granted.
                if (ZangiPermissionUtils.hasPermission(activity, 1011, true) { permission, result ->
                        if (result) {
                            BriliantSpecificRequest.openAddDocumentPage(url, MainApplication.mainContext, MainApplication.mainContext.getString(R.string.add_documents))
                        }
                    }) {
                    BriliantSpecificRequest.openAddDocumentPage(url, MainApplication.mainContext, MainApplication.mainContext.getString(R.string.add_documents))
                }
            }
            layoutVerifayPhoneNumber = parentView.findViewById<RelativeLayout>(R.id.layout_verify_phone_number)
            tvVerifyPhoneIcon = parentView.findViewById<TextView>(R.id.tv_verify_phone_icon)
        }
        // The views below are present in both layouts. The mode-specific ones are guarded by
        // isFromRegistrationPage.
        editPhoto = parentView.findViewById<View>(R.id.edit_photo) as TextView
        //name
        if (!isFromRegistrationPage) {
            editInfoContainer = parentView.findViewById<View>(R.id.edit_info_container)
        }
        editFirstName = parentView.findViewById<View>(R.id.edit_first_name) as EditText
        editLastName = parentView.findViewById<View>(R.id.edit_last_name) as EditText
        // A tap on the registration background closes the keyboard.
        if (isFromRegistrationPage)
            addProfileUi?.setOnClickListener {
                hideKeyPad(editFirstName)
            }
        if (!isFromRegistrationPage) {
            loadingProgres = parentView.findViewById<View>(R.id.progress_bar_rel) as RelativeLayout
        } else {
            progressBar = parentView.findViewById<View>(R.id.add_profile_progress_bar_rel) as ZProgressBar
        }
        avatarIcon = parentView.findViewById<View>(R.id.account_icon_id) as ImageView
        editPhoto.setOnClickListener(editPhotoClickListener)
        if (!isFromRegistrationPage) {
            passcode_title = parentView.findViewById<View>(R.id.pass_code_title) as TextView
            passcode_desc = parentView.findViewById<View>(R.id.pass_code_text_desc) as TextView
            // Called only after passcode_title and passcode_desc are assigned, because it writes
            // to them. It also fills userId, which onSignOutClick reads.
            updatePasswordManually()
            val passCodeContainer = parentView.findViewById<View>(R.id.pass_code_container)
            // The password row is clickable only when the feature flag is on, and is hidden
            // otherwise.
            if (Constants.IS_SET_PASSWORD_ENABLE_IN_PROFILE) {
                passCodeContainer.setOnClickListener {
                    onPasswordContainerClick()
                }
            } else {
                passCodeContainer.visibility = View.GONE
            }

            accountContainer = parentView.findViewById<View>(R.id.account_container)
            // The settings page starts in view mode, with the edit container hidden.
            setEditProfileViewsVisibility(false)
            val signOutBtn = parentView.findViewById<View>(R.id.sign_out_btn) as RelativeLayout
            accountDidNumber = parentView.findViewById<View>(R.id.account) as TextView
            accountFirstName = parentView.findViewById<View>(R.id.account_id) as TextView
            accountFirstName.setOnClickListener {
                onAccountNameClick()
            }
            val btnMyRecentCalls = parentView.findViewById<View>(R.id.my_recent_calls)
            val btnMyRecentCallsText = parentView.findViewById<View>(R.id.my_recent_calls_text)
            // The account number gets a "+" prefix unless email display is on and the user has an
            // email. A d_id of "37499123456" shows "+37499123456", and a d_id already containing
            // "+" keeps its earlier text.
            if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                if (AppUserManager.isHaveEmail()) {
                    val userEmail = AppUserManager.userEmail
                } else {
                    if (d_id.isEmpty()) {
                        accountDidNumber!!.text = "+" + AppUserManager.userNumber
                    } else {
                        if (!d_id.contains("+")) {
                            accountDidNumber!!.text = "+$d_id"
                        }
                    }
                }
            } else {
                if (d_id.isEmpty()) {
                    accountDidNumber!!.text = "+" + AppUserManager.userNumber
                } else {
                    if (!d_id.contains("+")) {
                        accountDidNumber!!.text = "+$d_id"
                    }
                }
            }
            signOutBtn.setOnClickListener {
                onSignOutClick()
            }
            // The recent calls entry and its divider appear only when call history is enabled.
            // Both the icon and the text open the web recents page.
            if (Constants.IS_CALL_HISTORY_ON) {
                btnMyRecentCalls.visibility = View.VISIBLE
                btnMyRecentCallsText.visibility = View.VISIBLE
                parentView.findViewById<View>(R.id.divider_line_0).visibility = View.VISIBLE
                btnMyRecentCalls.setOnClickListener(myRecentCallsOnClickListener)
                btnMyRecentCallsText.setOnClickListener(myRecentCallsOnClickListener)
            } else {
                btnMyRecentCalls.visibility = View.GONE
                btnMyRecentCallsText.visibility = View.GONE
                parentView.findViewById<View>(R.id.divider_line_0).visibility = View.GONE
            }
            layoutVerifayPhoneNumber.visibility = View.GONE
        } else {
            // Registration mode: the continue button starts enabled, and the keyboard Done action
            // and edits are wired to it.
            continueBtn = parentView.findViewById(R.id.continue_btn)
            setTextViewTint(continueBtn, getActivity(), R.color.app_main_blue_color, R.color.reg_email_button_shape_color)
            continueBtn.isEnabled = true
            continueBtn.text = resources.getString(R.string.continue_txt)
            continueBtn.setOnClickListener {
                onContinueClick()
            }
            editFirstName.addTextChangedListener(textWatcher)
            editLastName.addTextChangedListener(textWatcher)
            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        // My Account account name
        setFirstLastName(myProfile)
        // Initial avatar: an empty img shows the default avatar. A stored file is decoded and
        // shown. Otherwise, for states 1, 5 or 2, a download of the "avatar" copy is requested.
        if (myProfile != null) {
            val value = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(mye164number)
            // photoUri points at the stored avatar path, so later decodes without a URI extra fall
            // back to it.
            photoUri = Uri.parse(value)
            if (myProfile!!.img == null || myProfile!!.img!!.isEmpty()) {
                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                editPhoto.setText(R.string.string_add)
            } else {
                val isExistFile = ZangiProfileServiceImpl.getInstance().isFileExist(mye164number, true)
                if (isExistFile) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 160
                    options.outHeight = avatarIcon.layoutParams.height
                    options.outWidth = avatarIcon.layoutParams.width
                    val newBitmap = BitmapFactory.decodeFile(value, options)
                    if (newBitmap != null) {
                        avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(newBitmap, 0))
                        editPhoto.setText(R.string.my_account_photo_edit)
                    }

                } else {
                    val s = myProfile?.state
                    if (s == 1 || s == 5 || s == 2) {
                        ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(myProfile, mye164number, "avatar")
                    }
                }
            }
        } else {
            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
            editPhoto.setText(R.string.string_add)
        }

        // Registration-mode receiver for the first profile load. It fills the avatar and both name
        // fields for the current id, using "" for a missing name.
        val profileBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val number = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_USER_NUMBER")
                if (number != null && number == mye164number) {
                    if (!isFromRegistrationPage) {
                        if (loadingProgres != null) loadingProgres!!.visibility = View.GONE
                    } else {
                        if (progressBar != null) progressBar!!.visibility = View.GONE
                    }
                    val resultUri = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.zalrebex.dial.PROFILE_PICTURE_HASH")) {
                        hashcode = intent.getStringExtra("com.zalrebex.dial.PROFILE_PICTURE_HASH") ?: ""
                    }
                    // Decodes the broadcast's image URI and crops it to a circle before showing
                    // it.
                    val newBitmap = ZangiFileUtils.CircleBitmap(ProjectUtils.getBitmap(resultUri), 0)
                    avatarIcon.setImageBitmap(newBitmap)

                    var firstName = intent.getStringExtra("com.zalrebex.dial.LOAD_PROFILE_AT_FIRST_NAME ")
                    if (firstName == null) {
                        firstName = ""
                    }
                    var lastName = intent.getStringExtra("com.zalrebex.dial.LOAD_PROFILE_AT_FIRST_LAST_NAME")
                    if (lastName == null) {
                        lastName = ""
                    }
                    editFirstName.setText(firstName)
                    editLastName.setText(lastName)
                    if (isFromRegistrationPage) {
                        continueBtn.text = MainApplication.mainContext.getString(R.string.continue_txt)
                    }
                }
            }
        }
        profileBroadcastReceiverOnlyForReg = profileBroadcastReceiver
        // Registered only in registration mode, where the keyboard is also opened so the user can
        // type a name right away.
        if (isFromRegistrationPage) {
            registerBroadcast(profileBroadcastReceiver, IntentFilter("com.zalrebex.dial.LOAD_PROFILE_AT_FIRST"))
            openKeyPad(parentView)
        }
        // Observers are added after the views exist because their handlers write to them, and
        // onDestroy removes them.
        addObserver()
        avatarIcon.setOnClickListener { onAvatarClick() }
        keyboardHeightProvider = ZKeyboardHeightProvider(activity)
        // Posted so the provider starts after the view is attached and laid out.
        parentView.post({ keyboardHeightProvider?.start() })
        return parentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the registration layout positioned at its heightView after every layout change.
        addProfileUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (addProfileUi != null) {
                addProfileUi!!.y = addProfileUi!!.heightView.toFloat()
            }
        }
    }

    /**
     * Unregisters the registration receiver and stores the largest measured keyboard height for
     * later screens, then removes both observers.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (profileBroadcastReceiverOnlyForReg != null && isFromRegistrationPage) {
            activity?.unregisterReceiver(profileBroadcastReceiverOnlyForReg)
        }
        ZangiConfigurationService.putInt(Constants.KEYBOARD_HEIGHT, lastQvazyKeyboardHeight, true)

        NotificationCenter.removeObserver(this)
    }

    /**
     * A positive width counts as keyboard shown. The measured lastQvazyKeyboardHeight is used
     * rather than the reported height.
     */
    override fun onKeyboardHeightChanged(width: Int, height: Int) {
        if (width > 0) {
            changeViewHeight(lastQvazyKeyboardHeight)
        } else {
            changeViewHeight(0)
        }
    }

    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null

    /**
     * Closes the keyboard provider together with the view it was started on. It is created again
     * on the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        keyboardHeightProvider?.close()
        keyboardHeightProvider = null
    }

    /**
     * Restores the layout and detaches the observer so no keyboard callbacks arrive while paused.
     * onResume attaches it again.
     */
    override fun onPause() {
        super.onPause()
        changeViewHeight(0)
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    /**
     * Settings mode asks for the document status on each resume, and the reply arrives through the
     * GET_DOCUMENT_STATUS observer. Registration mode reopens the keyboard on the first name.
     */
    override fun onResume() {
        super.onResume()
        if (!isFromRegistrationPage) {
            BriliantSpecificRequest.getDocumentStatus()
        }
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        if (isFromRegistrationPage) {
            showKeyPad(editFirstName)
        }
    }

    /**
     * An empty display name clears both fields and, in settings mode, shows the "your name" label.
     * Otherwise the fields get the profile names, with null shown as "". accountFirstName exists
     * only in settings mode.
     */
    private fun setFirstLastName(profile: Profile?) {
        val name: CharSequence? = ZangiProfileServiceImpl.setNameByProfile(profile, "")
        if (name == null || name.length == 0) {
            if (!isFromRegistrationPage) {
                accountFirstName.text = resources.getString(R.string.your_name)
            }
            editFirstName.setText("")
            editLastName.setText("")
        } else {
            if (profile != null) {
                var fname: String? = if (profile.firstName != null) profile.firstName else ""
                var lname: String? = if (profile.lastName != null) profile.lastName else ""
                if (!isFromRegistrationPage) {
                    accountFirstName.text = ZangiProfileServiceImpl.setNameByProfile(myProfile, getString(R.string.your_name))
                }
                editFirstName.setText(fname)
                editLastName.setText(lname)
            }
        }
    }

    private lateinit var progress_purchase: ZProgressBar
    private lateinit var webView: WebView
    lateinit var tvVerifyPhoneIcon: TextView
    lateinit var layoutVerifayPhoneNumber: RelativeLayout
    private lateinit var tvAddDocument: TextView
    private lateinit var tvAddDocumentStatus: TextView
    private lateinit var addDocumentLayout: RelativeLayout
    /**
     * Casts the host on each access and throws when the host is missing or is not a
     * RegistrationActivity. It is used only in registration paths.
     */
    val screenManager: RegistrationManager
        get() = (activity as RegistrationActivity?)!!

    /**
     * PROFILE_IMAGE_REQUEST_CODE marks results from ProfileImageActivity started in onAvatarClick.
     */
    companion object {
        private val TAG = ScreenMyAccount::class.java.canonicalName
        private const val PROFILE_IMAGE_REQUEST_CODE = 2017
    }

    /**
     * Finds the registration record and sets the password row wording. For a user without email
     * and without a dummy number, the zip is prefixed when missing: zip "374" with "99123456"
     * looks up "37499123456". An id already containing "374" is used unchanged.
     */
    private fun updatePasswordManually() {
        zipCode = ZangiEngineUtils.getZipCode()
        userId = ZangiConfigurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val isdid = AppUserManager.isHaveEmail()
        registrationInfo = if (!isdid && !ContactsManager.isDummyNumber(userId)) {
            if (userId != null && userId!!.contains(zipCode ?: "")) {
                CommonStorageServiceImpl.getRegistrationInfoByUserId(userId)
            } else {
                CommonStorageServiceImpl.getRegistrationInfoByUserId(zipCode + userId)
            }
        } else {
            CommonStorageServiceImpl.getRegistrationInfoByUserId(userId)
        }
        isUserEnteredPassword = false
        if (registrationInfo != null) {
            Log.i(TAG, "------------>  " + registrationInfo?.getIsGeneratedPassword().toString())
            // True whenever a record exists and its generated-password flag is anything but 0. A
            // missing record leaves it false.
            isUserEnteredPassword = !(registrationInfo != null && registrationInfo!!.getIsGeneratedPassword() == 0)
        }
        if (isUserEnteredPassword) {
            passcode_title.setText(R.string.my_account_change_password_title)
            passcode_desc.setText(R.string.my_account_change_password_desc)
        } else {
            passcode_title.setText(R.string.my_account_set_password_title)
            passcode_desc.setText(R.string.my_account_set_password_desc)
        }
    }

    /**
     * Marks getting started as ended and opens RegistrationActivity in reset-password, manual
     * mode. Its result returns under code 4854 to onActivityResult.
     */
    private fun setPasswordClick() {
        ZangiConfigurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        val intent = Intent(context, RegistrationActivity::class.java)
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.RESET_PASSWORD.ordinal)
        intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
        startActivityForResult(intent, 4854)
    }

    /**
     * Matches the chosen item against the upper-cased localized labels. Delete history signs out
     * with tab 2. Keep history may store tab 2 and then signs out. Every choice closes the dialog.
     */
    private val delHistoryDelegate: AlertObject.DialogListItemClickDelegate = object : AlertObject.DialogListItemClickDelegate {

        override fun dialogItemClick(itemStr: String) {
            val values = getString(R.string.delete_history).uppercase(Locale.getDefault())
            if (values == itemStr) {
                signOutWithDeleteHistory(2)
            } else if (getString(R.string.keep_history).uppercase(Locale.getDefault()) == itemStr) {
                if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    ZangiConfigurationService.putInt("currentTabId", 2, true)
                }
                signOutClickHandler(activity)
            }
            AlertDialogUtils.dismissCurrentDialog()
        }

        override fun choosedSelections(strList: List<String>) {}
    }

    /**
     * Stores the tab only when contacts are not sent to the server. It deletes user data, hangs up
     * the call in the completion callback, and deletes the encryption keys.
     */
    private fun signOutWithDeleteHistory(tabId: Int) {
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            ZangiConfigurationService.putInt("currentTabId", tabId, true)
        }
        ProjectUtils.deleteUserData(activity, false) {
            hangUpCallWhenSignOut()
        }
        CryptManager.deleteMyKeys()
    }

    /**
     * Clears the caches and the current user's cached loader entry and runs logout before killing
     * the process. Nothing after killProcess can be relied on.
     */
    private fun signOutClickHandler(activity: Activity?) {
        if (activity == null) {
            return
        }
        CacheManager.removeAllCache()
        val rn = ZangiEngineUtils.getCurrentRegisteredUserId()
        if (!TextUtils.isEmpty(rn)) {
            EsyLoader.removeFromCache(rn!!)
        }
        LoginManager.afterLogout(activity)
        Process.killProcess(Process.myPid())
        activity.finish()
    }

    private fun showDeleteHistory() {
        AlertDialogUtils.showDialogList(context, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE, delHistoryDelegate)
    }

    /**
     * Debounced on the shared timestamp. A user with no email, a dummy number and no password of
     * their own gets the account-loss warning. Everyone else gets the keep or delete history
     * choice.
     */
    private fun onSignOutClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (!AppUserManager.isHaveEmail() && ContactsManager.isDummyNumber(userId) && !isUserEnteredPassword) {
            showInfoThatUserCanLostAccount()
        } else {
            showDeleteHistory()
        }
    }

    /**
     * Same toggle as the menu item, passing the saved menuItem so its icon changes too.
     */
    private fun onAccountNameClick() {
        profileEditDoneClickFunctional(menuItem, false)
    }

    /**
     * 800 ms debounce on the same shared timestamp as sign-out.
     */
    private fun onPasswordContainerClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        setPasswordClick()
    }

    /**
     * With a display image, opens ProfileImageActivity with a shared-element transition on the
     * avatar, and the result returns under PROFILE_IMAGE_REQUEST_CODE. Without one, asks for
     * consent and sets isWithoutMenu so the new picture is committed at once.
     */
    private fun onAvatarClick() {
        if (haveUserDisplayImage(null, mye164number)) {
            val account_photo_intent = Intent(activity, ProfileImageActivity::class.java)
            val bundle = Bundle()
            bundle.putString("profile_image", "profile_image")
            account_photo_intent.putExtras(bundle)
            account_photo_intent.putExtra("com.zalrebex.dial.PROFILE_IMAGE_KEY", mye164number)
            val transitionName = resources.getString(R.string.profile_image_transition_name)
            avatarIcon.transitionName = transitionName
            val pair = androidx.core.util.Pair<View, String>(avatarIcon, transitionName)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), pair)
            startActivityForResult(account_photo_intent, PROFILE_IMAGE_REQUEST_CODE, options.toBundle())
        } else {
            askEditPhoto()
            isWithoutMenu = true
        }
    }

    /**
     * Falls back to the stored user profile, saves the names first, then closes the registration
     * flow and marks all registration pages as passed.
     */
    private fun onContinueClick() {
        if (myProfile == null) {
            myProfile = ZangiProfileServiceImpl.getInstance().getUserProfile(mye164number)
        }
        profileEditDoneClickFunctional(null, true)
        screenManager.show(RegistrationActivity.StackEnum.FINISH_ACTIVITY_WITH_RESULT)
        ZangiConfigurationService.putBoolean("isPassedAllRegistrationPages", true, true)
    }

    /**
     * Warns that signing out may lose the account. The sign-out button is disabled for 5 seconds
     * with a countdown from "(5)" to "(1)", and the set-password button opens the password flow.
     */
    private fun showInfoThatUserCanLostAccount() {
        var dialog: AlertDialog? = null
        val setPassListener = DialogInterface.OnClickListener { dialog, which ->
            setPasswordClick()
            dialog?.dismiss()
        }
        val clearListener = DialogInterface.OnClickListener { dialog, which ->
            LoginManager.clearCurrentRegistrationNumber()
            signOutWithDeleteHistory(2)
            dialog?.dismiss()
        }
        val builder = when {
            // No builder is made when the fragment is detached or the activity is finishing. Every
            // later call is null-safe, so nothing is shown.
            activity != null && !(activity?.isFinishing)!! && isAdded -> AlertDialogUtils.getAlertDialog(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.account_can_lost_dialog_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.set_password, setPassListener)
                    .setNegativeButton(R.string.continue_to_sign_out, clearListener)
            else -> null
        }
        dialog = builder?.create()
        // Clears the helper's current dialog once this one closes.
        dialog?.setOnDismissListener {
            AlertDialogUtils.dismissCurrentDialog()
        }
        AlertDialogUtils.setCurrentDialog(dialog)
        dialog?.show()
        dialog?.window?.let { window ->
            window.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        val declineButton = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
        declineButton?.isEnabled = false
        declineButton?.setTextColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.app_gray_2))
        var secondsLeft = 5
        val text = context?.getString(R.string.continue_to_sign_out)
        // keeps the sign-out button disabled while counting down
        object : Thread() {
            override fun run() {
                while (secondsLeft > 0) {
                    // Copied so each posted label shows the count at posting time rather than the
                    // value after the decrement.
                    val seconds = secondsLeft
                    activity?.runOnUiThread { declineButton?.text = "$text ($seconds)" }
                    try {
                        sleep(1000)
                    } catch (e: InterruptedException) {
                        return
                    }
                    secondsLeft--
                }
                // After the countdown, the plain label comes back and the sign-out button is
                // enabled.
                activity?.runOnUiThread {
                    declineButton?.text = text
                    declineButton?.isEnabled = true
                }
            }
        }.start()
    }

}
