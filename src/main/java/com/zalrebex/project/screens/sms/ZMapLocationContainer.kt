/*
 * Builds a location-picker screen in code, stacking a toolbar, a map area filling the middle and a
 * nearby-places list from top to bottom. The init block creates the map area before the overlays,
 * because the FAB, shadow, pin and info-view builders add their views to mapContainer through a
 * null-safe call and would add nothing while it is null. Taps on the info view's text and on the
 * list adapter go to the weakly held delegate. configureAdapter writes a place's title and info
 * into the datasource and the info view, and the remaining public methods show, hide or restack
 * the overlays.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.setPaddings
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.recyclerview.ZMapLocationNearByPlacesRecyclerView
import com.zalrebex.project.screens.utils.getToolbarHeight
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.ResMenu
import res.StringRes
import res.StyleRes
import java.lang.ref.WeakReference

/**
 * The delegate is held weakly, so every callback goes through get() and does nothing once it is
 * cleared; the same reference is passed unchanged to the nearby-places adapter.
 */
class ZMapLocationContainer @JvmOverloads constructor(context: Context, val delegate: WeakReference<ZMapLocationNearByPlacesAdapterDelegate>?, attrs: AttributeSet? = null): LinearLayout(context, attrs) {

    /**
     * Parent of every overlay view; FrameLayout draws children in the order they are added, so add
     * order sets the stacking.
     */
    private var mapContainer: FrameLayout? = null
    var infoView: ZHintInfoView? = null
    var toolbar: Toolbar? = null
    /**
     * Copied into the matched datasource entry and the info view by configureAdapter; replace it
     * before that call to change what they show.
     */
    var title: String = context.resources.getString(StringRes.send_your_current_location_text)
    var fabFullScreenButton: ImageView? = null
    var fabMapLayersButton: ImageView? = null
    var fabMyLocationButton: ImageView? = null
    var markerImage: ImageView? = null
    var markerImageBottomShadow: ImageView? = null
    var recyclerView: RecyclerView? = null
    var adapter: ZMapLocationNearByPlacesAdapter? = null

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        orientation = LinearLayout.VERTICAL
        // LinearLayout places children in add order, so these three calls fix the toolbar, map and
        // list sequence from top to bottom.
        createToolBar()
        createMapContainer()
        createRecyclerView()
        // The overlays are added in this order, so the FABs sit lowest, then the shadow, the pin
        // and finally the info view, until markerBringToFront restacks them.
        createFabMapLayersScreen()
        createFabCurrentLocationButton()
        createMarkerImageBottomShadow()
        createMarkerImage()
        createInfoView()
    }

    private fun createFabCurrentLocationButton() {
        fabMyLocationButton = ImageView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        fabMyLocationButton?.scaleType = ImageView.ScaleType.CENTER
        fabMyLocationButton?.layoutParams = params
        fabMyLocationButton?.setPaddings(getDp(10))
        fabMyLocationButton?.elevation = getDp(2F).toFloat()
        fabMyLocationButton?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.ic_my_location))

        fabMyLocationButton?.setBackgroundResource(DrawableRes.fab_map_location_button_bg_drawable)
        // params is the same object already assigned above, so margins set afterwards still apply
        // when the view is laid out.
        params.topMargin = getDp(16)
        params.marginEnd  = getDp(16)
        params.marginStart = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.END or Gravity.BOTTOM
        mapContainer?.addView(fabMyLocationButton)
    }

    private fun createFabFullScreen() {
        fabFullScreenButton = ImageView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        fabFullScreenButton?.layoutParams = params
        fabFullScreenButton?.scaleType = ImageView.ScaleType.CENTER
        fabFullScreenButton?.setBackgroundResource(DrawableRes.fab_map_location_button_bg_drawable)
        fabFullScreenButton?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.full_screen))
        fabFullScreenButton?.setPaddings(getDp(10))
        fabFullScreenButton?.elevation = getDp(2F).toFloat()
        params.topMargin = getDp(16)
        params.marginStart = getDp(16)
        params.marginEnd = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.END or Gravity.TOP
        mapContainer?.addView(fabFullScreenButton)
    }

    private fun createFabMapLayersScreen () {
        fabMapLayersButton = ImageView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        fabMapLayersButton?.layoutParams = params
        fabMapLayersButton?.scaleType = ImageView.ScaleType.CENTER
        fabMapLayersButton?.setBackgroundResource(DrawableRes.fab_map_location_button_bg_drawable)
        fabMapLayersButton?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.ic_map_location_layers))
        fabMapLayersButton?.setPaddings(getDp(10))
        fabMapLayersButton?.elevation = getDp(2F).toFloat()
        params.topMargin = getDp(16)
        params.marginStart = getDp(16)
        params.marginEnd = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.END or Gravity.TOP
        mapContainer?.addView(fabMapLayersButton)
    }

    private fun createInfoView() {
        infoView = ZHintInfoView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        infoView?.layoutParams = params
        infoView?.title = context?.getString(StringRes.send_this_location_text) ?: ""
        // Starts collapsed; configureAdapter calls showInfo once a place matches.
        infoView?.hideInfo()
        params.gravity = Gravity.CENTER
        // With CENTER gravity, FrameLayout subtracts the bottom margin from the centred top, so
        // the hint sits 54dp above centre, clear of the pin.
        params.bottomMargin = getDp(54)
        params.marginEnd = getDp(6)
        params.marginStart = getDp(6)
        infoView?.textContainer?.setOnClickListener {
            this.delegate?.get()?.onSendThisLocationButtonClick()
        }
        mapContainer?.addView(infoView)
    }

    private fun createMapContainer() {
        mapContainer = FrameLayout(context).apply {
            id = IdRes.map_container_id
        }
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // In this vertical layout, weight 1 makes the map area absorb whatever height is left
        // after the toolbar and the wrap-content list.
        params.weight = 1F
        mapContainer?.layoutParams = params
        addView(mapContainer)
    }

    private fun createMarkerImage() {
        markerImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        markerImage?.layoutParams = params
        params.gravity = Gravity.CENTER
        // The pin is lifted 10dp above centre and its shadow 1dp, so the pin appears to stand on
        // the shadow at the map centre.
        params.bottomMargin = getDp(10)
        markerImage?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.location_pin_svgrepo_com))
        mapContainer?.addView(markerImage)
    }

    private fun createMarkerImageBottomShadow() {
        markerImageBottomShadow = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.bottomMargin = getDp(1)
        markerImageBottomShadow?.layoutParams = params
        params.gravity = Gravity.CENTER
        markerImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        markerImageBottomShadow?.setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.location_bottom_shadow_4))
        // RenderEffect exists only from API 31; on older devices the shadow is drawn without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            markerImageBottomShadow?.setRenderEffect(
                RenderEffect.createBlurEffect(
                    20F,
                    20F,
                    Shader.TileMode.MIRROR
                )
            )
        }
        mapContainer?.addView(markerImageBottomShadow)
    }

    private fun createRecyclerView() {
        // configureAdapter fetches the list from the same getDatasource call and edits its entries
        // by index before notifying this adapter.
        val datasource = ZMapLocationManager.getDatasource(context)
        adapter = ZMapLocationNearByPlacesAdapter(datasource, delegate)
        recyclerView = ZMapLocationNearByPlacesRecyclerView(context).apply {
            id = IdRes.map_location_recycler_id
        }
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setBackgroundColor(ContextCompat.getColor(context, ColorRes.map_location_near_places_container_bg_color))
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM
        recyclerView?.layoutParams = params
        recyclerView?.adapter = adapter
        addView(recyclerView)
    }

    private fun createToolBar() {
        toolbar = Toolbar(context).apply {
            id = IdRes.toolbar
        }
        val toolbarHeight = context.getToolbarHeight()
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            toolbarHeight
        )
        toolbar?.layoutParams = params
        toolbar?.setBackgroundResource(ColorRes.app_main_color)
        toolbar?.setTitleTextAppearance(context, StyleRes.ToolbarTitleAppearance)
        addView(toolbar)
    }

    /**
     * Only the first entry whose type matches is changed, because of the break. Example: if
     * entries 1 and 3 match, only index 1 gets the title and info and only row 1 is notified. With
     * no match, position stays -1, so nothing is shown or notified.
     */
    fun configureAdapter(type: ZMapLocationNearByPlacesModelType, info: String) {
        var position = -1
        val datasource = ZMapLocationManager.getDatasource(context)
        val size = datasource.size
        run {
            var i = 0
            while (i < size) {
                if (datasource[i].type != type) {
                    i++
                    continue
                }
                datasource[i].title = title
                datasource[i].info = info
                infoView?.info = info
                infoView?.title = title
                position = i
                infoView?.showInfo()
                break
            }
        }
        if (position != -1) {
            // Only the adapter notification goes through mainThread; the datasource and infoView
            // writes above run on the caller's thread.
            mainThread {
                adapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * Also collapses the info, so a later showInfoView shows the view collapsed until
     * configureAdapter calls showInfo again.
     */
    fun hideInfoView() {
        infoView?.let {
            it.hide()
        }
        infoView?.hideInfo()
    }

    fun showInfoView() {
        infoView?.let {
            it.show()
        }
    }

    /**
     * Anchors the menu to the layers button at END and inflates it, but does not show it or set
     * listeners; the caller does that. Icons are forced visible only on API 29 and later.
     */
    fun createPopupMenu(wrapper: ContextThemeWrapper): PopupMenu {
        val menu = PopupMenu(wrapper, fabMapLayersButton, Gravity.END)
        menu.inflate(ResMenu.popup_map_location_picker)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menu.setForceShowIcon(true)
        }
        return menu
    }

    /**
     * GONE frees the space of both pin and shadow; nothing in this class makes them visible again.
     */
    fun hideMarker() {
        markerImage?.visibility = View.GONE
        markerImageBottomShadow?.visibility = View.GONE
    }

    /**
     * bringToFront moves a child to the end of mapContainer's draw order, so later calls end on
     * top: FABs above the pin, the pin above the info view and shadow. Calling it after other
     * views join mapContainer lifts these overlays back above them.
     */
    fun markerBringToFront() {
        markerImageBottomShadow?.bringToFront()
        infoView?.bringToFront()
        markerImage?.bringToFront()
        fabFullScreenButton?.bringToFront()
        fabMapLayersButton?.bringToFront()
        fabMyLocationButton?.bringToFront()
    }
}
