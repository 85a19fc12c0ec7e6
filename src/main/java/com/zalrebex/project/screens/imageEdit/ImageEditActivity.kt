/*
 * Edits a picture and returns it. onCreate decodes the given file into the mutable bitmap picture,
 * which strokes, text and cropping change in place. The grey filter and the slider strengths are
 * kept apart, in grey and adjustments, and only edited() applies them, so they can be changed
 * again without loss. After each change, show() puts edited() on screen. send() writes edited() to
 * a PNG and returns its path.
 */
package com.zalrebex.project.screens.imageEdit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.screens.imageEdit.photoediting.adapters.ColorPickerPanelAdapter
import com.zalrebex.project.screens.imageEdit.photoediting.adapters.ColorPickerPanelAdapterDelegate
import com.zalrebex.project.screens.imageEdit.photoediting.adapters.ContrastChangeAdapter
import com.zalrebex.project.screens.imageEdit.photoediting.adapters.EditingActionsAdapter
import com.zalrebex.project.screens.imageEdit.photoediting.adapters.OnItemSelected
import com.zalrebex.project.screens.imageEdit.photoediting.models.ColorPickerPanelModel
import com.zalrebex.project.screens.imageEdit.photoediting.types.ActionType
import com.zalrebex.project.screens.imageEdit.photoediting.types.ContrastType
import java.io.File
import java.lang.ref.WeakReference

/**
 * The photo editor: the picture of EXTRA_IMAGE_PATH, its actions bar (draw with the colour picker's
 * colour, text typed and placed by a tap in that colour, crop in the cropper (CropImageActivity),
 * filter to grey, the contrast bar's adjustments with their slider) and Send, which gives back the
 * edited picture's file (EXTRA_IMAGE_PATH) as the result.
 */
class ImageEditActivity : AppCompatActivity(), EditingActionsAdapter.OnActionItemSelected, OnItemSelected,
    ColorPickerPanelAdapterDelegate {
    lateinit var imageView: ImageView
    lateinit var actionsBar: RecyclerView
    lateinit var colorPicker: RecyclerView
    lateinit var contrastBar: RecyclerView
    lateinit var slider: SeekBar
    lateinit var textInput: EditText
    lateinit var sendButton: TextView
    private lateinit var actionsAdapter: EditingActionsAdapter
    private lateinit var picture: Bitmap
    private var action = ActionType.DRAW
    private var contrast = ContrastType.BRIGHTNESS
    /**
     * Strength for each adjustment type, from -1 to 1. A type that was never moved is absent and
     * counts as 0.
     */
    private val adjustments = HashMap<ContrastType, Float>()
    private var grey = false
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * The previous touch point of the current stroke, in picture pixels, or null between strokes.
     */
    private var last: FloatArray? = null
    /** The cropper's answer: the cropped picture replaces the picture. */
    private val cropper = registerForActivityResult(CropImageContract()) { result ->
        val cropped = result.uriContent?.takeIf { result.isSuccessful }?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        if (cropped != null) {
            // Decoded bitmaps are immutable by default, and a Canvas needs a mutable one, so the
            // crop is copied before strokes and text can go on it.
            picture = cropped.copy(Bitmap.Config.ARGB_8888, true)
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must point to a readable image: otherwise decodeFile gives null and the copy
        // throws. The copy is mutable for the same reason as after a crop.
        picture = BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_IMAGE_PATH)).copy(Bitmap.Config.ARGB_8888, true)
        // Stroke width grows with the picture: a 2000 by 1000 picture gets 2000 / 40 + 1 = 51
        // pixels. The +1 keeps the width above zero for tiny pictures.
        pen.strokeWidth = maxOf(picture.width, picture.height) / 40f + 1
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setOnTouchListener { _, event -> draw(event) } }
        root.addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        colorPicker = bar(root, ColorPickerPanelAdapter(COLORS.map { ColorPickerPanelModel(it) }).also { it.delegate = WeakReference(this) })
        textInput = EditText(this).apply { setHint(R.string.image_edit_text_hint); setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        root.addView(textInput)
        contrastBar = bar(root, ContrastChangeAdapter(this))
        slider = SeekBar(this).apply { max = 100; progress = 50 }
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 to 100 maps to -1 to 1, with 50 meaning no change: 75 gives 0.5, and
                // 0 gives -1.
                adjustments[contrast] = (progress - 50) / 50f
                show()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        root.addView(slider)
        actionsAdapter = EditingActionsAdapter(this)
        actionsBar = bar(root, actionsAdapter)
        sendButton = TextView(this).apply {
            setText(R.string.image_edit_send); setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, 12.getDp(), 0, 12.getDp())
            setOnClickListener { send() }
        }
        root.addView(sendButton)
        setContentView(root)
        onActionSelected(0, ActionType.DRAW)
    }

    /**
     * Each bar is a 48dp horizontal strip added to root when bar() is called. The order of the
     * calls sets the order on screen: picture, colours, text field, contrast bar, slider, actions,
     * Send.
     */
    private fun bar(root: LinearLayout, adapter: RecyclerView.Adapter<*>) = RecyclerView(this).also {
        it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        it.adapter = adapter
        root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48.getDp()))
    }

    override fun onActionSelected(position: Int, type: ActionType?) {
        // Crop returns before the icon or the action changes, so the earlier action is still in
        // force when the cropper comes back.
        if (type == ActionType.CROP) return crop()
        actionsAdapter.updateIcon(position)
        action = type ?: return
        // Filter toggles, so choosing it again removes the grey. As the current action, it also
        // stops touches from drawing.
        if (type == ActionType.FILTER) grey = !grey
        colorPicker.visibility = if (type == ActionType.DRAW || type == ActionType.TEXT) View.VISIBLE else View.GONE
        textInput.visibility = if (type == ActionType.TEXT) View.VISIBLE else View.GONE
        contrastBar.visibility = if (type == ActionType.CONTRAST) View.VISIBLE else View.GONE
        slider.visibility = contrastBar.visibility
        show()
    }

    override fun onContrastSelected(name: String, type: ContrastType) {
        // The type must change before the slider moves. Moving the slider calls onProgressChanged,
        // which stores the strength under contrast and redraws.
        contrast = type
        // A stored strength maps back to its slider position, for example 0.5 * 50 + 50 = 75. A
        // type that was never moved puts the slider at 50.
        slider.progress = ((adjustments[type] ?: 0f) * 50 + 50).toInt()
    }

    override fun onItemClick(model: ColorPickerPanelModel) {
        pen.color = model.color
    }

    /** The cropper gets the picture as it is drawn on; the filter and adjustments stay for what it gives back. */
    private fun crop() {
        val file = File(PathManager.TEMP_DIR, "crop_${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val cropped = Uri.fromFile(File(PathManager.TEMP_DIR, "cropped_${file.name}"))
        cropper.launch(CropImageContractOptions(Uri.fromFile(file), CropImageOptions(customOutputUri = cropped, outputCompressFormat = Bitmap.CompressFormat.PNG)))
    }

    /**
     * In the draw action, a finger's path is painted on the picture in the pen's colour; in the text
     * action, a tap places the typed text there in that colour.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun draw(event: MotionEvent): Boolean {
        if (action != ActionType.DRAW && action != ActionType.TEXT) return false
        // imageMatrix maps picture pixels into the view's content area. Its inverse, applied after
        // the padding is taken off, maps a touch back onto the picture. With a 2000-pixel-wide
        // picture shown 1000 wide and no offset, a touch at x = 100 lands on picture x = 200.
        val inverse = Matrix().also { imageView.imageMatrix.invert(it) }
        val point = floatArrayOf(event.x - imageView.paddingLeft, event.y - imageView.paddingTop).also { inverse.mapPoints(it) }
        if (action == ActionType.TEXT) {
            val text = textInput.text.toString()
            // Text goes down only when the finger lifts and the field is not blank. Returning true
            // on the earlier events keeps the gesture's events coming, so ACTION_UP arrives.
            if (event.action != MotionEvent.ACTION_UP || text.isBlank()) return true
            // Text size follows the longer side: 2000 pixels give a size of 250.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pen.color; textSize = maxOf(picture.width, picture.height) / 8f; textAlign = Paint.Align.CENTER }
            // Ascent is negative, so subtracting half of ascent plus descent centres the text on
            // the tap. For example, an ascent of -200 and a descent of 50 put the baseline 75
            // pixels below the tap.
            Canvas(picture).drawText(text, point[0], point[1] - (paint.ascent() + paint.descent()) / 2, paint)
            textInput.text.clear()
            show()
            return true
        }
        // ACTION_DOWN only starts a stroke. Each move or lift joins the last point to this one
        // with a line painted straight into picture.
        last?.takeIf { event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP }?.let {
            Canvas(picture).drawLine(it[0], it[1], point[0], point[1], pen)
        }
        // Lifting the finger ends the stroke; any other event keeps this point as the start of the
        // next segment.
        last = if (event.action == MotionEvent.ACTION_UP) null else point
        show()
        return true
    }

    /** The picture with the filter and the adjustments applied. */
    fun edited(): Bitmap {
        val matrix = ColorMatrix()
        // Grey comes first and each adjustment is added after it with postConcat, so the
        // adjustments act on the greyed colours.
        if (grey) matrix.setSaturation(0f)
        adjustments.forEach { (type, v) -> matrix.postConcat(adjustment(type, v)) }
        val result = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(picture, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        return result
    }

    /** One adjustment at strength v (-1 to 1) as a colour matrix. */
    private fun adjustment(type: ContrastType, v: Float): ColorMatrix = when (type) {
        ContrastType.BRIGHTNESS -> offset(v * 100, v * 100, v * 100)
        ContrastType.EXPOSE -> ColorMatrix().apply { val s = Math.pow(2.0, v.toDouble()).toFloat(); setScale(s, s, s, 1f) }
        ContrastType.SATURATION -> ColorMatrix().apply { setSaturation(1 + v) }
        ContrastType.SHADOW -> ColorMatrix(floatArrayOf(1 - v / 4, 0f, 0f, 0f, v * 64, 0f, 1 - v / 4, 0f, 0f, v * 64, 0f, 0f, 1 - v / 4, 0f, v * 64, 0f, 0f, 0f, 1f, 0f))
        ContrastType.TINT -> offset(v * 30, -v * 30, v * 30)
        ContrastType.TEMPERATURE -> offset(v * 40, 0f, -v * 40)
        ContrastType.HIGHLIGHTS -> ColorMatrix(floatArrayOf(1 + v / 4, 0f, 0f, 0f, 0f, 0f, 1 + v / 4, 0f, 0f, 0f, 0f, 0f, 1 + v / 4, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
    }

    /**
     * An identity colour matrix whose fifth column adds r, g and b to the red, green and blue
     * channels.
     */
    private fun offset(r: Float, g: Float, b: Float) = ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, r, 0f, 1f, 0f, 0f, g, 0f, 0f, 1f, 0f, b, 0f, 0f, 0f, 1f, 0f))

    private fun show() {
        imageView.setImageBitmap(edited())
    }

    private fun send() {
        val file = File(PathManager.TEMP_DIR, "edited_${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        // The file holds edited(), so the filter and adjustments are baked into the returned
        // picture.
        file.outputStream().use { edited().compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_IMAGE_PATH, file.path))
        finish()
    }

    companion object {
        const val EXTRA_IMAGE_PATH = "com.zalrebex.dial.IMAGE_PATH"
        private val COLORS = listOf(Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK)
    }
}
