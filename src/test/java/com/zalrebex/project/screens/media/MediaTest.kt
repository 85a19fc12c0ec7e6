/*
 * Drives the chat's media features on Robolectric against a test server. It covers the
 * shared-media list, the location picker, the GIF panel, the photo editor, the image browser's
 * paging, share, save, forward, edit and delete, incoming files, voice and GIFs, sharing from a
 * bubble's menu, and the manifest's permissions. Messages are either stored straight into
 * StorageService with stored, or uploaded and sent through the server as a second user with upload
 * and receive. What the app sends is read back with nextMessage from what that user hears. Screens
 * the app starts are built from the intents it recorded, and results go back with receiveResult,
 * so each flow runs the app's own request and result handling. DeviceMedia answers the media
 * store's authority for saving.
 */
package com.zalrebex.project.screens.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.net.Uri
import androidx.core.content.FileProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.Launcher
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.TestServer
import com.zalrebex.project.TestServer.Companion.answerPermissions
import com.zalrebex.project.TestServer.Companion.waitFor
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.screens.sms.AttachmentSheetView
import com.zalrebex.project.screens.sms.ZMapLocationActivity
import com.zalrebex.project.screens.gifs.GifChooseByNameItem
import com.zalrebex.project.screens.gifs.GifHorizonatalPreviewAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.imageEdit.ImageEditActivity
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageOptions
import android.graphics.Color
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.items.conversationAdapterItems.MediaItem
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.utils.CustomDeleteDialogLayout
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.ListView
import com.google.gson.Gson
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.info.ZangiFileInfo
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.items.conversationAdapterItems.BaseItem
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.project.items.conversationAdapterItems.FileItem
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.voice.managers.VoiceManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.Calendar

/** The chat's media as the user gets it: the shared-media grid, GIFs, the location picker, a PDF's preview. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * The rule gives each test its own server.
     */
    @get:Rule
    val server = TestServer()

    /** A device keeps its app's external files folder, which the app's paths (PathManager) and file provider take once; Robolectric gives each test another. */
    @Before
    fun keepTheAppsExternalFilesFolder() = ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(PathManager.ZANGI_DIR.substringBefore("/Android/")))

    /**
     * Runs main-looper work due within the next 100 ms of looper time; steps call it after a tap
     * so posted UI updates land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Every view under root, root first, depth first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Opens the chat with jid as a screen of the home screen does (BaseScreen.startConversation). */
    private fun openChat(jid: String): ConversationView {
        // Launches the home screen, has its first BaseScreen start the chat, and builds the chat
        // activity from the recorded intent. After 100 ms of looper time it returns the single
        // ConversationView that activity hosts.
        val home = Launcher.launch() as MainActivity
        home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
        val activity = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle()
        return activity.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()
    }

    /**
     * An 8 by 8 PNG in a new temp file prefixed with name; a fresh ARGB_8888 bitmap is fully
     * transparent.
     */
    private fun picture(name: String) = File.createTempFile(name, ".png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Saves an incoming, seen, delivered message of type straight into storage for chat jid, from
     * and to jid, with filePath when given, and returns it.
     */
    private fun stored(jid: String, id: String, type: MessageType, time: Long, path: String? = null) = ZangiMessage().apply {
        msgId = id; chat = jid; from = jid; to = jid; messageType = type; this.time = time; filePath = path
        isIncoming = true; isSeen = true; status = MessageStatus.delivery
        StorageService.updateMessage(this)
    }

    /**
     * Noon on the given day in the default time zone. month is zero based (Calendar.MARCH is 2);
     * seconds and milliseconds keep the current time's values, which does not change the order by
     * day.
     */
    private fun time(year: Int, month: Int, day: Int) = Calendar.getInstance().apply { set(year, month, day, 12, 0) }.timeInMillis

    @Test
    fun theChatsSharedMediaMenuShowsItsPicturesVideosAndFilesNewestFirstByMonthAndATapOpensOne() {
        server.signInApp()
        val friend = "15550002"
        // Under the app's media folder, as the chat keeps received files.
        val photo = picture("photo").copyTo(File(RuntimeEnvironment.getApplication().getExternalFilesDir("DIAL"), "photo.png"), true)
        // Five messages: a video and a photo in March, a text and a PDF in April, and an image in
        // another chat. The text and the other chat's image must stay out of the list.
        stored(friend, "video", MessageType.video, time(2026, Calendar.MARCH, 2), picture("clip").path)
        stored(friend, "photo", MessageType.image, time(2026, Calendar.MARCH, 9), photo.path)
        stored(friend, "text", MessageType.text, time(2026, Calendar.APRIL, 1))
        stored(friend, "doc", MessageType.file, time(2026, Calendar.APRIL, 3), File.createTempFile("doc", ".pdf").path)
        stored("15550003", "elsewhere", MessageType.image, time(2026, Calendar.APRIL, 4), photo.path)
        val chat = openChat(friend)

        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_shared_media)
        val media = Robolectric.buildActivity(SharedMediaActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        // The data is newest first, with a header row (msgId null) before each month: April's
        // header, doc, March's header, photo, video.
        assertEquals(listOf(null, "doc", null, "photo", "video"), media.adapter.data.map { it.msgId })
        val headers = views(media.recyclerView).filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("April 2026", "March 2026"), headers)

        // The viewer intent uses the same provider authority, so its content URI matches the one
        // the app starts. Registering a resolver gives that intent an activity to resolve to.
        val viewer = Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(media, "com.zalrebex.dial.provider", photo), "image/*")
        shadowOf(media.packageManager).addResolveInfoForIntent(viewer, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        })
        // Position 3 is the photo, by the order asserted above; its tap must start a view of the
        // photo's content URI.
        media.recyclerView.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(viewer.data, shadowOf(media).nextStartedActivity.data)
    }

    /** The next message of type that reached the user (a second user of the server), as its JSON. */
    private fun nextMessage(user: Pair<String, String>, type: MessageType): JsonObject {
        // Each event carries the message as a JSON string under message, which is parsed again to
        // read its type; only message events of type.value match.
        fun message(event: JsonObject) = JsonParser.parseString(event.get("message").asString).asJsonObject
        return message(server.heard(user) { it.get("type").asString == "message" && message(it).get("type").asInt == type.value })
    }

    /** The signed-in app's number. */
    private var me = ""

    /** A signed-in app in its chat with a second user of the server; the chat and that user. */
    private fun chatWithFriend(): Pair<ConversationView, Pair<String, String>> {
        // The chat is returned only after RegistrationService reports a connection, which the wait
        // below ensures.
        me = server.signInApp()
        val friend = server.otherUser()
        val chat = openChat(friend.first)
        waitFor("the engine's registration") { RegistrationService.isConnected }
        return chat to friend
    }

    /** Taps the attachment sheet's button at index (gallery, file, contact, location). */
    private fun attach(chat: ConversationView, button: Int): Intent {
        // Opens the sheet, then touches the centre of the button-th of four equal columns, at
        // three quarters of the icon background size down. For a 400 px wide sheet, button 3 is at
        // x = 100 × 3 + 50 = 350. Returns the intent the tap started for a result.
        chat.bottomSheet!!.attachButton.performClick()
        idle()
        val sheet = views(chat.requireView()).filterIsInstance<AttachmentSheetView>().single()
        val size = chat.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sheet.width / 4f * button + sheet.width / 8f, size * 0.75f, 0))
        return shadowOf(chat.requireActivity()).nextStartedActivityForResult.intent
    }

    @Test
    fun theLocationPickerAsksForTheLocationAndOnceAllowedShowsItInTheHintAndTheListAndSendsIt() {
        val (chat, friend) = chatWithFriend()
        // Index 3 is the location button. The picker is built from the for-result request so its
        // result can be handed back to the chat.
        val request = attach(chat, 3)
        val picker = Robolectric.buildActivity(ZMapLocationActivity::class.java, request).setup().get()
        idle()
        fun shown() = views(picker.container).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        // Before any location is known, the list shows the send hint and a Locating… placeholder.
        assertEquals(listOf("Location", "Send this location", "Send your current location", "Locating…"), shown())

        // Allowed, the device's location is put in the hint over the pin and the list's row.
        shadowOf(picker.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.1772; longitude = 44.50349; accuracy = 12f; time = System.currentTimeMillis()
        })
        // answerPermissions answers the picker's pending request; its result must be exactly the
        // two location permissions.
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(location.toList(), answerPermissions(picker, *location))
        idle()
        // After the grant, the hint and the row both show the location to five decimals with its
        // accuracy in metres: 40.1772 becomes 40.17720.
        assertEquals(listOf("Location") + List(2) { listOf("Send your current location", "40.17720, 44.50349 (within 12 m)") }.flatten(), shown())
        // Tapping the hint's text finishes the picker. Its result, handed back to the chat's
        // request, sends the friend a location message of latitude,longitude.
        picker.container.infoView!!.textContainer!!.performClick()
        assertTrue(picker.isFinishing)
        shadowOf(chat.requireActivity()).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        idle()
        assertEquals("40.1772,44.50349", nextMessage(friend, MessageType.location).get("msg").asString)
    }

    @Test
    fun theGifPanelSearchesByTheChosenNameAndATapSendsTheGifAsAGifMessage() {
        val (chat, friend) = chatWithFriend()
        // The smile button opens the bottom bar; a touch 22 dp right of the bar's centre brings up
        // the panel read from gifPanel.
        chat.bottomSheet!!.smileButton.performClick()
        idle()
        val bar = views(chat.requireView()).filterIsInstance<BottomBar>().single()
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width / 2f + 22.getDp(), bar.height / 2f, 0))
        idle()
        val panel = chat.gifPanel!!
        val chips = views(panel).filterIsInstance<GifChooseByNameItem>()
        assertEquals(listOf("Hello", "Love", "Thanks", "Happy", "Sad", "Bye"), chips.map { it.text.toString() })

        chips[1].performClick()
        // Choosing Love selects its chip and loads love-1 to love-3; each poll idles the looper so
        // loading callbacks run.
        waitFor("the GIFs named love") { idle(); panel.previewAdapter.giphyResults.map { it.id } == listOf("love-1", "love-2", "love-3") }
        assertTrue(views(panel).filterIsInstance<GifChooseByNameItem>()[1].isSelected)
        // first is a lambda so that the view holder is looked up again on each call after the
        // adapter rebinds.
        val first = { panel.previewRecyclerView.findViewHolderForAdapterPosition(0) as GifHorizonatalPreviewAdapter.ViewHolder }
        waitFor("the first GIF playing") { idle(); first().loadingView.visibility == View.GONE }
        // Tapping the playing GIF sends an image message with ext gif, a msg ending in the GIF's
        // path and the GIF's id as extra. The file is kept at Giphy.gifPath.
        first().gifView.performClick()

        val sent = nextMessage(friend, MessageType.image)
        assertEquals("gif", sent.get("ext").asString)
        assertTrue(sent.get("msg").asString.endsWith("/gifs/love-1.gif"))
        assertEquals("love-1", sent.get("extra").asString)
        waitFor("the GIF in the chat") { idle(); chat.conversationAdapter!!.items.any { it.isValidGif && it.extra == "love-1" } }
        assertTrue(File(Giphy.gifPath("love-1")).length() > 0)
    }

    /** The photo editor on the friend's picture in the file photo, opened as the image browser's Edit does. */
    private fun editor(chat: ConversationView, friend: Pair<String, String>, photo: File): ImageEditActivity {
        // The picture is stored as the friend's message and the editor is opened as the browser's
        // Edit does; the returned activity is built from the for-result intent and idled.
        val message = stored(friend.first, "pic", MessageType.image, System.currentTimeMillis(), photo.path)
        ConversationManager.openImageEditByImageBrowser(chat.requireActivity(), message, photo.path)
        val request = shadowOf(chat.requireActivity()).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ImageEditActivity::class.java, request).setup().get().also { idle() }
    }

    private fun tap(bar: androidx.recyclerview.widget.RecyclerView, position: Int) {
        // Clicks the bound row at position, then idles so the selection takes effect.
        bar.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePhotoEditorsPenColourContrastAndFilterChangeThePictureBeforeItIsSent() {
        val (chat, friend) = chatWithFriend()
        // A 40 by 40 picture of uniform grey 100,100,100, so any change shows at a single pixel.
        val photo = File.createTempFile("grey", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 100, 100)) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val editor = editor(chat, friend, photo)
        // The colour picker's red, a stroke across the picture's middle.
        tap(editor.colorPicker, 0)
        val image = editor.imageView
        val y = image.height / 2f
        // Down, move and up at a quarter, half and three quarters of the width along the middle
        // row, so the stroke crosses the centre; pixel 20,20 of the 40 px picture must then be
        // red.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, image.width * (i + 1) / 4f, y, 0))
        }
        assertEquals(Color.RED, editor.edited().getPixel(20, 20))
        // The contrast bar's brightness at its most.
        tap(editor.actionsBar, 4)
        assertEquals(View.VISIBLE, editor.contrastBar.visibility)
        tap(editor.contrastBar, 0)
        editor.slider.progress = 100
        assertEquals(Color.rgb(200, 200, 200), editor.edited().getPixel(20, 2))
        // The filter turns it grey: the red stroke too.
        tap(editor.actionsBar, 3)
        val stroke = editor.edited().getPixel(20, 20)
        assertTrue(Color.red(stroke) == Color.green(stroke) && Color.green(stroke) == Color.blue(stroke))

        // Send's result goes back to the chat's request.
        editor.sendButton.performClick()
        shadowOf(chat.requireActivity()).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        idle()
        // nextMessage waits until the friend hears the image, so the adapter's last outgoing image
        // is the edited one, whose file keeps the brightened grey.
        nextMessage(friend, MessageType.image)
        val sent = chat.conversationAdapter!!.items.last { it.messageType == MessageType.image && !it.isIncoming }
        assertEquals(Color.rgb(200, 200, 200), BitmapFactory.decodeFile(sent.filePath).getPixel(20, 2))
    }
    @Test
    fun aTappedPictureOpensInTheBrowserAmongTheChatsPicturesToShareDeleteAndCloseIn() {
        server.signInApp()
        val friend = "15550002"
        val now = System.currentTimeMillis()
        // Under the app's media folder, as the chat keeps received files.
        fun kept(name: String) = picture(name).copyTo(File(RuntimeEnvironment.getApplication().getExternalFilesDir("DIAL"), "$name.png"), true)
        stored(friend, "first", MessageType.image, now - 3000, kept("first").path)
        stored(friend, "words", MessageType.text, now - 2000)
        stored(friend, "second", MessageType.image, now - 1000, kept("second").path)
        val chat = openChat(friend)
        val activity = chat.requireActivity()
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val thumb = views(chat.recyclerView!!).filterIsInstance<MediaItem>().first()
        // A down and up at 5,5 on the first thumbnail opens the browser; settle runs a second of
        // looper time, after which the animating image is gone and the pager shows.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        settle()
        val browser = activity.supportFragmentManager.findFragmentByTag(ImageBrowser.TAG) as ImageBrowser
        // The browser holds only the chat's pictures, oldest first, and its bar shows 1 / 2 with
        // five actions.
        assertEquals(listOf("first", "second"), browser.adapter.messages.map { it.msgId })
        assertEquals(View.VISIBLE, browser.pager.visibility)
        assertEquals(View.GONE, browser.getAnimateImage().visibility)
        fun shown() = views(browser.requireView()).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        assertEquals(listOf("1 / 2", "Share", "Save", "Forward", "Edit", "Delete"), shown())

        // A swipe to the left shows the chat's next picture.
        browser.pager.beginFakeDrag()
        // A fake drag leftward by 80% of the pager's width pages to the next picture.
        browser.pager.fakeDragBy(-browser.pager.width * 0.8f)
        browser.pager.endFakeDrag()
        settle()
        assertEquals("second", browser.adapter.currentMessage!!.msgId)
        fun tap(title: String) = views(browser.requireView()).filterIsInstance<TextView>().single { it.text == title }.performClick()

        tap("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/*", share.action to share.type)
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        assertTrue(stream, stream.startsWith("content://com.zalrebex.dial.provider/") && stream.endsWith("/second.png"))

        // Deleting from the browser, once confirmed, leaves only first in the browser and removes
        // second from storage.
        tap("Delete")
        val dialog = ShadowDialog.getLatestDialog()
        views(dialog.window!!.decorView).filterIsInstance<CustomDeleteDialogLayout>().single().okButton!!.performClick()
        settle()
        assertEquals(listOf("first"), browser.adapter.messages.map { it.msgId })
        assertEquals(null, StorageService.getMessageById("second"))

        // Back closes the browser with its animation back into the chat.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(ImageBrowser.TAG))
    }

    /**
     * PNG bytes of an 8 by 8 picture filled with color.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray()

    /** An address in the file store for user's upload; with bytes, what the user's app puts there. */
    private fun upload(user: Pair<String, String>, bytes: ByteArray?): String {
        // The server hands out one signed URL for the key file; with bytes null nothing is
        // uploaded, which lets a test make the first download fail.
        val url = server.post("getsignedurllist", server.signedIn(user) + ("keys" to "file")).getAsJsonArray("body")[0].asString
        if (bytes != null) put(url, bytes)
        return url
    }

    /**
     * PUTs bytes to url and fails the test unless the server answers 200.
     */
    private fun put(url: String, bytes: ByteArray) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "PUT"; doOutput = true; outputStream.use { it.write(bytes) }; assertEquals(200, responseCode)
    }

    /** The friend's app sends a message of type whose file is at url, at time, with more fields. */
    private fun receive(friend: Pair<String, String>, id: String, type: MessageType, url: String?, time: Long, vararg fields: Pair<String, String>) {
        // The message JSON carries id, type value, time and fileUrl (null when absent) plus any
        // extra fields. It goes as a string from the friend to me, so me must already be set.
        val json = JsonObject().apply {
            addProperty("msgId", id); addProperty("type", type.value); addProperty("time", time); addProperty("fileUrl", url)
            fields.forEach { addProperty(it.first, it.second) }
        }
        server.post("sendmsgclient", server.signedIn(friend) + mapOf("to" to me, "msgId" to id, "message" to json.toString()))
    }

    /**
     * A down then an up at 5,5 on row, a tap delivered as touch events.
     */
    private fun tapRow(row: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }

    /** The bubble of message id in chat, scrolled to. */
    private inline fun <reified T : BaseItem> row(chat: ConversationView, id: String): T {
        // Scrolls id's adapter position into view before searching, since a RecyclerView only
        // holds views for rows near the screen; single fails unless exactly one bound row of type
        // T holds id.
        chat.recyclerView!!.scrollToPosition(chat.conversationAdapter!!.items.indexOfFirst { it.msgId == id })
        idle()
        return views(chat.recyclerView!!).filterIsInstance<T>().single { it.message?.msgId == id }
    }

    /** Taps the picture's row in chat: the image browser it opens. */
    private fun browse(chat: ConversationView, id: String): ImageBrowser {
        // A second of looper time after the tap lets the browser fragment appear before it is
        // looked up by ImageBrowser.TAG.
        tapRow(row<MediaItem>(chat, id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return chat.requireActivity().supportFragmentManager.findFragmentByTag(ImageBrowser.TAG) as ImageBrowser
    }

    private fun tap(browser: ImageBrowser, title: String) = views(browser.requireView()).filterIsInstance<TextView>().single { it.text == title }.performClick()

    @Test
    fun theFriendsPicturesAndVoiceComeDownShowOpenAtTheTappedOnePlayAndAreInSharedMedia() {
        val (chat, friend) = chatWithFriend()
        val now = System.currentTimeMillis()
        // Gives the media player shadow a 3000 ms duration for the voice file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VoiceManager.file("v1").absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Two pictures, red then blue, and a 3-byte voice note are uploaded and received a second
        // apart; the wait holds until all three have a local file.
        receive(friend, "p1", MessageType.image, upload(friend, png(Color.RED)), now - 3000)
        receive(friend, "p2", MessageType.image, upload(friend, png(Color.BLUE)), now - 2000)
        receive(friend, "v1", MessageType.voice, upload(friend, byteArrayOf(1, 2, 3)), now - 1000, "msg" to "3", "ext" to "m4a")
        waitFor("the three files") { idle(); chat.conversationAdapter!!.items.count { it.filePath != null } == 3 }
        fun colour(id: String) = BitmapFactory.decodeFile(chat.conversationAdapter!!.items.single { it.msgId == id }.filePath).getPixel(0, 0)
        // Pixel 0,0 of each downloaded picture keeps its colour, so each file came down with its
        // own bytes.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(colour("p1"), colour("p2")))

        // The browser opens at the tapped p2, with both pictures in it.
        val browser = browse(chat, "p2")
        assertEquals(listOf("p1", "p2"), browser.adapter.messages.map { it.msgId })
        assertEquals("p2", browser.adapter.currentMessage!!.msgId)
        chat.requireActivity().onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Play on the voice bubble makes the autoplay manager play v1.
        row<VoiceItem>(chat, "v1").playButton.performClick()
        idle()
        assertTrue(MediaAutoPlayNextManager.isPlaying())
        assertEquals("v1", MediaAutoPlayNextManager.message?.msgId)
        MediaAutoPlayNextManager.resset()

        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_shared_media)
        val media = Robolectric.buildActivity(SharedMediaActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        // Shared media lists the voice note and both pictures, newest first; mapNotNull drops the
        // header rows.
        assertEquals(listOf("v1", "p2", "p1"), media.adapter.data.mapNotNull { it.msgId })
    }

    @Test
    fun theFriendsGifsShowInTheChatOpenAtTheTappedOneAndAreInSharedMedia() {
        val (chat, friend) = chatWithFriend()
        val now = System.currentTimeMillis()
        // GIF messages carry no fileUrl; msg is the server's gifs address and extra is the GIF's
        // id.
        fun gif(id: String) = "${server.base}/appServices/gifs/$id.gif"
        receive(friend, "g1", MessageType.image, null, now - 2000, "msg" to gif("cat-2"), "ext" to "gif", "extra" to "cat-2")
        receive(friend, "g2", MessageType.image, null, now - 1000, "msg" to gif("bye-3"), "ext" to "gif", "extra" to "bye-3")
        waitFor("the two GIFs") { idle(); chat.conversationAdapter!!.items.count { it.isValidGif && it.filePath != null } == 2 }
        // g1's file holds the same bytes its address serves, and g2's path is Giphy.gifPath of its
        // id.
        assertArrayEquals(URL(gif("cat-2")).readBytes(), File(row<MediaItem>(chat, "g1").message!!.filePath!!).readBytes())
        assertEquals(Giphy.gifPath("bye-3"), row<MediaItem>(chat, "g2").message!!.filePath)

        val browser = browse(chat, "g1")
        assertEquals(listOf("g1", "g2"), browser.adapter.messages.map { it.msgId })
        // The browser opens at the tapped GIF, with cat-2 as its current result.
        assertEquals("cat-2", browser.adapter.currentGiphyResult!!.id)
        chat.requireActivity().onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        shadowOf(chat.requireActivity()).clickMenuItem(R.id.conversation_menu_shared_media)
        val media = Robolectric.buildActivity(SharedMediaActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        // Only the GIFs are compared, newest first.
        assertEquals(listOf("g2", "g1"), media.adapter.data.filter { it.isValidGif }.map { it.msgId })
    }

    @Test
    fun aFileThatFailedToComeDownComesUnderItsOwnNameWithATapOnItsRow() {
        val (chat, friend) = chatWithFriend()
        // The URL is handed out but nothing is uploaded, so the first fetch fails: the message
        // keeps no file and stays out of shared media.
        val url = upload(friend, null)
        receive(friend, "late", MessageType.file, url, System.currentTimeMillis(), "msg" to "notes.txt", "msgInfo" to ZangiFileInfo("notes", "txt", 5).let { Gson().toJson(it) })
        fun message() = chat.conversationAdapter!!.items.singleOrNull { it.msgId == "late" }
        // isFetching is polled, with the looper idled each time, until the failed fetch has ended.
        waitFor("the failed fetch") { idle(); message()?.let { !ZangiMessagingService.getInstance().isFetching(it) } == true }
        assertEquals(null, message()!!.filePath)
        assertTrue(StorageService.getSharedMediaMessages(friend.first).isEmpty())

        // Once the bytes are in place, a tap on the row fetches again and stores the file under
        // INCOMING_DIR by the message's name, notes.txt.
        put(url, "notes".toByteArray())
        tapRow(row<FileItem>(chat, "late"))
        waitFor("the file") { idle(); message()!!.filePath != null }
        assertEquals(File(PathManager.INCOMING_DIR, "notes.txt").path, message()!!.filePath)
        assertEquals("notes", File(message()!!.filePath!!).readText())
    }

    @Test
    fun aReceivedPictureForwardedFromTheBrowserReachesTheOtherFriendWithItsFile() {
        val (chat, friend) = chatWithFriend()
        val other = server.otherUser()
        // A conversation with the other user is stored so the forward chooser lists it.
        StorageService.updateConversation(Conversation().apply { conversationJid = other.first; displayNumber = other.first })
        val picture = png(Color.BLUE)
        receive(friend, "p1", MessageType.image, upload(friend, picture), System.currentTimeMillis())
        waitFor("the picture") { idle(); chat.conversationAdapter!!.items.any { it.msgId == "p1" && it.filePath != null } }

        tap(browse(chat, "p1"), "Forward")
        val forward = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        val chats = views(forward.window.decorView).filterIsInstance<ListView>().single()
        // The item whose adapter value equals the other user's number is clicked; the image that
        // reaches them carries a URL serving the original picture's bytes.
        chats.performItemClick(chats, (0 until chats.adapter.count).first { chats.adapter.getItem(it) == other.first }, 0)
        val sent = nextMessage(other, MessageType.image)
        assertArrayEquals(picture, URL(sent.get("fileUrl").asString).readBytes())
    }

    /** Taps beside message id's bubble, then its options menu's option. */
    private fun menu(chat: ConversationView, id: String, option: String) {
        // row scrolls the bubble into view; the click on its ConversationItemView opens the menu,
        // whose visible TextView with option's text is then tapped.
        row<BaseItem>(chat, id)
        views(chat.recyclerView!!).filterIsInstance<ConversationItemView>().single { it.message?.msgId == id }.performClick()
        idle()
        views(chat.requireActivity().window.decorView).filterIsInstance<TextView>().single { it.isShown && it.text == option }.performClick()
    }

    /** What the share sheet activity started last hands on: its type and the bytes the receiving app reads through the content URI granted it. */
    private fun sharedFile(activity: Activity): Pair<String?, List<Byte>> {
        // The chooser's EXTRA_INTENT must be an ACTION_SEND with a content URI and the read grant
        // flag, or the assertion message shows the action, URI and flags. The bytes are read back
        // through the activity's content resolver.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        assertTrue("${share.action} $uri ${share.flags}", share.action == Intent.ACTION_SEND && uri?.scheme == "content" && share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return share.type to activity.contentResolver.openInputStream(uri!!)!!.use { it.readBytes() }.toList()
    }

    @Test
    fun shareOnTheFriendsPictureVoiceAndFileHandsOnTheFileAndOnATextItsText() {
        val (chat, friend) = chatWithFriend()
        val now = System.currentTimeMillis()
        val picture = png(Color.RED)
        receive(friend, "p1", MessageType.image, upload(friend, picture), now - 3000)
        receive(friend, "v1", MessageType.voice, upload(friend, byteArrayOf(1, 2, 3)), now - 2000, "msg" to "3", "ext" to "m4a")
        receive(friend, "f1", MessageType.file, upload(friend, "notes".toByteArray()), now - 1000, "msg" to "notes.txt", "msgInfo" to Gson().toJson(ZangiFileInfo("notes", "txt", 5)))
        receive(friend, "t1", MessageType.text, null, now, "msg" to "hello")
        // The count reaches 4 once the three files are downloaded and the text has arrived.
        waitFor("the three files and the text") { idle(); chat.conversationAdapter!!.items.count { it.filePath != null || it.msgId == "t1" } == 4 }
        val activity = chat.requireActivity()

        menu(chat, "p1", "Share")
        assertEquals("image/*" to picture.toList(), sharedFile(activity))
        menu(chat, "v1", "Share")
        assertEquals("audio/mpeg" to listOf<Byte>(1, 2, 3), sharedFile(activity))
        menu(chat, "f1", "Share")
        assertEquals("text/plain" to "notes".toByteArray().toList(), sharedFile(activity))
        menu(chat, "t1", "Share")
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain" to "hello", text.type to text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareOnTheUsersOwnSentPictureAndTheBrowsersShareHandOnItsFile() {
        val (chat, friend) = chatWithFriend()
        val photo = picture("photo")
        // Button 0 opens the gallery. The gallery's own request is answered with the photo's file
        // URI, then the gallery's result is handed back to the chat's request.
        val request = attach(chat, 0)
        val gallery = Robolectric.buildActivity(ZangiFileGalleryActivity::class.java, request).setup().get()
        shadowOf(gallery).receiveResult(shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(chat.requireActivity()).receiveResult(request, Activity.RESULT_OK, shadowOf(gallery).resultIntent)
        idle()
        nextMessage(friend, MessageType.image)
        val sent = chat.conversationAdapter!!.items.single { it.messageType == MessageType.image }.msgId!!

        // Both the bubble's Share and the browser's Share hand on the photo's bytes.
        menu(chat, sent, "Share")
        assertEquals("image/*" to photo.readBytes().toList(), sharedFile(chat.requireActivity()))
        tap(browse(chat, sent), "Share")
        assertEquals("image/*" to photo.readBytes().toList(), sharedFile(chat.requireActivity()))
    }

    @Test
    fun theSelectionBarsForwardOfAPictureAsksForAPermissionTheManifestDeclaresAndOnceGrantedOpensTheChatChooser() {
        server.signInApp()
        stored("15550002", "pic", MessageType.image, System.currentTimeMillis(), picture("photo").path)
        val chat = openChat("15550002")
        // A down with no up, then a second of looper time, lets the long press fire and the
        // selection bar appear.
        row<MediaItem>(chat, "pic").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val forward = chat.requireView().findViewById<View>(R.id.conversation_selection_forward)
        forward.performClick()
        // A device refuses, without asking, a permission its app's manifest doesn't declare.
        val app = chat.requireActivity().application
        // The permissions the forward asked for must be non-empty and all listed among the
        // manifest's requested permissions.
        val asked = shadowOf(chat.requireActivity()).lastRequestedPermission.requestedPermissions.toList()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue("$asked of $declared", asked.isNotEmpty() && declared.containsAll(asked))

        // Once they are granted, the second tap starts the chooser, whose list holds at least one
        // chat.
        shadowOf(app).grantPermissions(*asked.toTypedArray())
        forward.performClick()
        val chooser = Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup().get()
        idle()
        assertTrue(views(chooser.window.decorView).filterIsInstance<ListView>().single().adapter.count > 0)
    }

    @Test
    fun theManifestLetsTheAppReachItsServerAtItsPlainHttpAddress() {
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        // INTERNET and ACCESS_NETWORK_STATE must be requested and the application's cleartext
        // traffic flag set for the plain http server address.
        assertTrue(declared.containsAll(listOf(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)))
        assertTrue(app.applicationInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC != 0)
    }

    /** The device's MediaStore as far as saving goes: the bytes written under each collection and name. */
    class DeviceMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns the collection URI with RELATIVE_PATH and DISPLAY_NAME appended as path
         * segments; the caller then opens that URI to write.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            uri.buildUpon().appendPath(values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build()
        /**
         * Opens the file at the URI's path under dir in the mode asked, creating its folders
         * first.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(saved(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        /**
         * Query, type, delete and update do nothing, returning null, null, 0 and 0.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * One temp folder for the class, shared by every test in the run; saved(uri) maps a
             * content URI's path beneath it.
             */
            private val dir = Files.createTempDirectory("media").toFile()
            fun saved(uri: Uri) = File(dir, uri.path!!)
            /** What was saved under collection in folder (a shared folder's name) as name, or null. */
            fun saved(collection: Uri, folder: String, name: String) = saved(collection.buildUpon().appendPath(folder).appendPath(name).build()).takeIf { it.exists() }?.readBytes()
        }
    }

    @Test
    fun savedPictureIsAmongTheDevicesPicturesAndAPdfAmongItsDownloads() {
        server.signInApp()
        // DeviceMedia is registered under media, the authority of MediaStore's content URIs, so
        // the app's saves land in it.
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        val friend = "15550002"
        val now = System.currentTimeMillis()
        val pdf = File.createTempFile("report", ".pdf").apply { writeText("%PDF-1.4 report") }
        stored(friend, "doc", MessageType.file, now - 2000, pdf.path)
        val photo = picture("photo")
        stored(friend, "photo", MessageType.image, now - 1000, photo.path)
        val chat = openChat(friend)

        // The browser's Save puts the picture under Pictures in the images collection, with the
        // photo's file name.
        tap(browse(chat, "photo"), "Save")
        assertArrayEquals(photo.readBytes(), DeviceMedia.saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, photo.name))
        chat.requireActivity().onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        tapRow(row<FileItem>(chat, "doc"))
        idle()
        // The file row's Save to downloads puts the PDF under Download in the downloads
        // collection, with the PDF's file name.
        views(chat.requireActivity().window.decorView).filterIsInstance<TextView>().single { it.isShown && it.text == "Save to downloads" }.performClick()
        assertArrayEquals(pdf.readBytes(), DeviceMedia.saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS, pdf.name))
    }

    @Test
    fun afterAnotherChatWasOpenedAndLeftTheBrowsersEditOpensTheEditorOverTheChatShown() {
        server.signInApp()
        val photo = picture("photo")
        stored("15550002", "pic", MessageType.image, System.currentTimeMillis(), photo.path)
        val home = Launcher.launch() as MainActivity
        // Starts the chat with jid from the home screen's first BaseScreen and returns the
        // controller built from the recorded intent.
        fun open(jid: String): ActivityController<BaseFragmentActivity> {
            home.supportFragmentManager.fragments.filterIsInstance<BaseScreen>().first().startConversation(jid)
            return Robolectric.buildActivity(BaseFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        }
        // The first chat is paused, a second opened and paused, the first resumed and the second
        // destroyed. Edit must then start the editor from the first chat's activity with the
        // photo's path.
        val first = open("15550002")
        first.pause()
        val second = open("15550003")
        second.pause()
        first.resume()
        second.stop().destroy()
        idle()
        val chat = first.get().supportFragmentManager.fragments.filterIsInstance<ConversationView>().single()

        tap(browse(chat, "pic"), "Edit")
        val editor = shadowOf(first.get()).nextStartedActivityForResult.intent
        assertEquals(ImageEditActivity::class.java.name to photo.path, editor.component!!.className to editor.getStringExtra(ImageEditActivity.EXTRA_IMAGE_PATH))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePhotoEditorsCropAndTextGoIntoTheSentPicture() {
        val (chat, friend) = chatWithFriend()
        // Green on the left half, blue on the right.
        val photo = File.createTempFile("halves", ".png").apply {
            // 200 by 100, filled blue, with the left 100 by 100 painted green.
            val halves = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            Canvas(halves).drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.GREEN })
            outputStream().use { halves.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val editor = editor(chat, friend, photo)

        // Crop: the editor hands the picture to the cropper (the library's CropImageActivity, whose
        // picture loading needs the GPU's EGL, which Robolectric lacks); its answer, the left half, comes back.
        tap(editor.actionsBar, 2)
        // The crop request's bundle holds the source URI and options whose customOutputUri is
        // where the cropped picture must be written.
        val crop = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        val asked = crop.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!
        val source = asked.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri::class.java)!!
        val output = asked.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, CropImageOptions::class.java)!!.customOutputUri!!
        // The left half, 100 by 100 from 0,0, is written to the output; the answer reports crop
        // rect 0,0,100,100 of the 200 by 100 picture, with sample size 1.
        File(output.path!!).outputStream().use { Bitmap.createBitmap(BitmapFactory.decodeFile(source.path), 0, 0, 100, 100).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val answer = CropImage.ActivityResult(source, output, null, floatArrayOf(), Rect(0, 0, 100, 100), 0, Rect(0, 0, 200, 100), 1)
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, answer))
        idle()

        // Text: typed, then placed in the picker's red by a tap on the picture's middle.
        tap(editor.actionsBar, 1)
        // Action 1 opens text entry, and colour 0 is the picker's red.
        tap(editor.colorPicker, 0)
        editor.textInput.setText("Hi")
        val image = editor.imageView
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, image.width / 2f, image.height / 2f, 0))
        }

        editor.sendButton.performClick()
        shadowOf(chat.requireActivity()).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        idle()
        // The sent picture is read from its uploaded URL: it must be 100 by 100, green at 2,2 from
        // the crop, with some strongly red pixel from the text.
        val sentUrl = nextMessage(friend, MessageType.image).get("fileUrl").asString
        val sent = BitmapFactory.decodeStream(URL(sentUrl).openStream())
        assertEquals(100 to 100, sent.width to sent.height)
        assertEquals(Color.GREEN, sent.getPixel(2, 2))
        val pixels = IntArray(100 * 100).also { sent.getPixels(it, 0, 100, 0, 0, 100, 100) }
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 100 })
    }
}
