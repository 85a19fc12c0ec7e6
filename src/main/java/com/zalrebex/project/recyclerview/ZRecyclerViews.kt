package com.zalrebex.project.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The chat list of the chats tab. */
class ZScreenSmsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The language list of the language screen. */
class ZFragmentChooseLanguageRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The grid of chat backgrounds. */
class ZScreenChooseBackgroundRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The strip of GIF search names. */
class ZGifChooseByNameRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The how-to-use steps. */
class ZHowToUseAppRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The places near a shared location. */
class ZMapLocationNearByPlacesRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)

/** The members strip at the bottom of a group call. */
class ZConferenceCallMembersBottomRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)
