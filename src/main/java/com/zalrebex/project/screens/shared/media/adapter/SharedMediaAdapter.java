/*
 * Feeds a RecyclerView grid of shared media in which date header rows and image, video, GIF and
 * voice messages share one list. getItemViewType sorts each row into the date type, the GIF type
 * or its message type's own value. onCreateViewHolder then builds a bold TextView for dates or
 * inflates a grid cell, and onBindViewHolder fills the cell, loading pictures through Glide. The
 * message and selection lists are set from outside, and setData and setSelectedMssagesList only
 * swap references, so callers must notify the adapter themselves. Clicks and long clicks go back
 * to the BaseClickListeners with the row position, and updateItem reloads one message from
 * StorageService and refreshes its row on the main thread.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.utils.SharedMediaThumbnailLoader;
import com.zalrebex.project.utils.DateTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class SharedMediaAdapter extends RecyclerView.Adapter<SharedMediaAdapter.MediaHolder> {

    private BaseClickListeners baseClickListeners;
    /**
     * Held weakly; the GIF and file branches of onBindViewHolder call get() and skip loading when
     * it returns null.
     */
    public WeakReference<FragmentActivity> activity;


    /**
     * Rows in display order; date rows sit in the same list as messages and are told apart by
     * isSharedMediaMessageTypeIsDate.
     */
    private List<ZangiMessage> mediaMessages = new ArrayList<>();
    /**
     * Matched with contains, which relies on ZangiMessage equality; a row shows its selected layer
     * only while its message is in this list.
     */
    private List<ZangiMessage> selectedMssagesList = new ArrayList<>();
    private SharedMediaThumbnailLoader imageLoader = new SharedMediaThumbnailLoader();


    /**
     * The Context is cast to FragmentActivity, so passing any other kind of Context throws
     * ClassCastException here.
     */
    public SharedMediaAdapter(Context activity, BaseClickListeners baseClickListeners) {
        this.baseClickListeners = baseClickListeners;
        this.activity = new WeakReference<>((FragmentActivity) activity);
    }


    /**
     * Returns the live list, not a copy, so changes made through it appear in the grid after the
     * adapter is notified.
     */
    public List<ZangiMessage> getData() {
        return mediaMessages;
    }

    public ZangiMessage getItem(int i) {
        return mediaMessages.get(i);
    }

    @Override
    public int getItemCount() {
        // A null list passed to setData counts as zero rows instead of failing.
        return mediaMessages == null ? 0 : mediaMessages.size();
    }

    /**
     * Linear scan by message id that returns the first match, or -1 when no message has this id.
     * Date rows carry no id, so they never match.
     */
    public int getItemPosition(String msgId) {
        for (int i = 0; i < mediaMessages.size(); i++) {
            if (msgId.equals(mediaMessages.get(i).getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        ZangiMessage message = mediaMessages.get(position);
        // Date rows are checked first, so a date row is never classed as a GIF or by its message
        // type.
        if (message.isSharedMediaMessageTypeIsDate()) {
            return DATE_TYPE;
        }

        // A GIF that fails isValidGif falls through to its message type's value and gets the
        // ordinary cell for that type.
        if (message.isGif() && message.isValidGif()) {
            return MESSAGE_TYPE_GIF;
        }

        return mediaMessages.get(position).getMessageType().getValue();
    }

    public final static int DATE_TYPE = -1;

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    /**
     * Each message is checked against every id, and matches are removed through the iterator so
     * the list can shrink during the loop without a ConcurrentModificationException; duplicate ids
     * are harmless because the inner loop stops at the first match.
     */
    public void removeMessages(List<String> ids) {
        // removes the messages with the given ids from the adapter data
        for (Iterator<ZangiMessage> iterator = mediaMessages.iterator(); iterator.hasNext(); ) {
            ZangiMessage zangiMessage = iterator.next();
            for (String id : ids) {
                if (zangiMessage.getMsgId().equals(id)) {
                    iterator.remove();
                    break;
                }
            }

        }

        // for notifying adapter
        SharedMediaAdapter.this.notifyDataSetChanged();
    }

    /*
     * This class is the Data holder object for grid item.
     * */

    class MediaHolder extends RecyclerView.ViewHolder {

        public MediaHolder(View itemView) {
            super(itemView);
        }
    }

    class SharedMediaDateHolder extends MediaHolder {

        TextView dateTextView;

        /**
         * The TextView itself is the item view, so no layout is inflated for date rows.
         */
        SharedMediaDateHolder(TextView itemView) {
            super(itemView);
            dateTextView = itemView;
        }
    }

    class SharedMediaHolder extends MediaHolder {

        RelativeLayout shared_media_layout;
        ImageView gridThumbnail;
        ImageView playButton;
        LinearLayout selectedItemLear;
        ImageView gifIsNotPlayImgView;

        /**
         * The cell's child views are looked up once here, so later binds do not search the layout
         * again.
         */
        SharedMediaHolder(View itemView) {
            super(itemView);

            shared_media_layout = (RelativeLayout) itemView.findViewById(IdRes.shared_media_layout);
            gridThumbnail = (ImageView) itemView.findViewById(IdRes.grid_thumbnail);
            playButton = (ImageView) itemView.findViewById(IdRes.play_button);
            selectedItemLear = (LinearLayout) itemView.findViewById(IdRes.selected_item_leyer);
            gifIsNotPlayImgView = (ImageView) itemView.findViewById(IdRes.gif_Is_Not_Play);
        }
    }

    public void setData(List<ZangiMessage> mediaMessages) {
        // Keeps the caller's list itself, with no notify, so the adapter and the caller share one
        // list from here on.
        this.mediaMessages = mediaMessages;
    }


    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    /**
     * Unknown ids return without any change. The list is changed on the calling thread, while
     * notifyItemChanged must run on the main thread, so calls from other threads post it through
     * the app's main handler.
     */
    public void updateItem(String msgId) {
        int position = getItemPosition(msgId);
        if (position < 0) {
            return;
        }
        ZangiMessage m = StorageService.INSTANCE.getMessageById(msgId);
        // Removing and re-adding at the same index swaps in the fresh copy from StorageService
        // without shifting any other row.
        mediaMessages.remove(position);
        mediaMessages.add(position, m);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyItemChanged(position);
        } else {
            MainApplication.Companion.getMainHandler().post(() -> notifyItemChanged(position));
        }
    }

    private static final int MESSAGE_TYPE_GIF = 27;

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Date rows get a TextView built in code with 18dp bold text and 16dp margins on every
        // side.
        if (i == DATE_TYPE) {
            TextView dateTextview = new TextView(activity.get());
            dateTextview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            dateTextview.setTypeface(Typeface.DEFAULT_BOLD);
            dateTextview.setTextColor(ContextCompat.getColor(activity.get(), ColorRes.color_black_text_color));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(ProjectUtils.dpToPx(16), ProjectUtils.dpToPx(16), ProjectUtils.dpToPx(16), ProjectUtils.dpToPx(16));

            dateTextview.setLayoutParams(layoutParams);

            return new SharedMediaDateHolder(dateTextview);
        }

        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(LayoutRes.shared_media_grid_item, viewGroup, false);

        SharedMediaHolder holder = new SharedMediaHolder(view);


        // The look is fixed per view type when the holder is made: video cells show the play
        // button and voice cells hide the thumbnail. Holders are only reused within one view type,
        // so binding never has to undo this.
        if (i == MessageType.video.getValue()) {
            holder.playButton.setVisibility(View.VISIBLE);
        } else if (i == MessageType.voice.getValue()) {
            holder.gridThumbnail.setVisibility(View.GONE);

        }

        return holder;
    }


    @android.annotation.SuppressLint({"ResourceAsColor"})
    @Override
    public void onBindViewHolder(MediaHolder holder, final int position) {
        final ZangiMessage message = mediaMessages.get(position);

        // Date rows format the row time with a month name and return before any listener or
        // selection state is set, so headers are neither clickable nor selectable.
        if (message.isSharedMediaMessageTypeIsDate()) {
            SharedMediaDateHolder dateHolder = (SharedMediaDateHolder) holder;
            String date = DateTimeUtils.getDateWithMonthNameForSharedItems(message.getTime());
            dateHolder.dateTextView.setText(date);
            return;
        }

        final SharedMediaHolder sharedMediaHolder = (SharedMediaHolder) holder;

        switch (message.getMessageType()) {
            case image:
            case video:
                if (message.isGif()) {
                    if (message.getExtra() != null) {
                        String gifPath = Giphy.Companion.gifPath(message.getExtra());
                        // With no activity, isAutoPlay stays false, so the not-playing marker is
                        // shown and nothing loads; otherwise the stored flag applies, and it
                        // defaults to true.
                        boolean isAutoPlay = false;
                        if (activity.get() != null) {
                            isAutoPlay = activity.get().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);

                        }

                        // An empty path or a missing activity skips the load, but the marker below
                        // is still set.
                        if(!TextUtils.isEmpty(gifPath) &&  activity.get() != null) {
                            File gifPathFile = new File(gifPath);
                            // When autoplay is on, the file loads as an animated GIF with
                            // automatic disk caching; when it is off, only a still bitmap of the
                            // first frame is drawn.
                            if (isAutoPlay) {
                                Glide.with(activity.get()).asGif().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)).load(gifPathFile).into(((SharedMediaHolder) holder).gridThumbnail);
                            } else {
                                Glide.with(activity.get()).asBitmap().apply(new RequestOptions()).load(gifPathFile).into(((SharedMediaHolder) holder).gridThumbnail);
                            }
                        }

                        if (!isAutoPlay) {
                            ((SharedMediaHolder) holder).gifIsNotPlayImgView.setVisibility(View.VISIBLE);
                        } else {
                            ((SharedMediaHolder) holder).gifIsNotPlayImgView.setVisibility(View.GONE);

                        }
                    }
                } else {
                    ((SharedMediaHolder) holder).gifIsNotPlayImgView.setVisibility(View.GONE);
                    // Cells are reused, so a marker left by an earlier GIF bound to this cell is
                    // cleared first.
                    if (activity.get() != null) {
                        File file = new File(message.getFilePath());
                        // The full file is used only if it exists and is non-empty, otherwise the
                        // thumbnail; for example, a 0-byte download shows its thumbnail instead.
                        String finalPath = file.exists() && file.length() > 0 ? message.getFilePath() : message.getThumbPath();
                        Glide.with(activity.get()).asBitmap().apply(new RequestOptions()).load(finalPath).into(((SharedMediaHolder) holder).gridThumbnail);
                    }
                }
                break;
            case voice:
                ((SharedMediaHolder) holder).gridThumbnail.setImageResource(DrawableRes.voice_msg_media);

                break;
            default:
                ImageView gridThumbnail = ((SharedMediaHolder) holder).gridThumbnail;

        }


        // Both listeners pass the thumbnail view and the position captured at bind time.
        sharedMediaHolder.shared_media_layout.setOnClickListener(v -> baseClickListeners.OnClickListener(sharedMediaHolder.gridThumbnail, position));

        sharedMediaHolder.shared_media_layout.setOnLongClickListener(v -> {
            baseClickListeners.OnLongClickListener(sharedMediaHolder.gridThumbnail, position);
            // Returning true marks the long press as handled, so no plain click follows it.
            return true;
        });

        // Set both ways on every bind because a recycled cell keeps the selected state of the row
        // it showed before.
        if (selectedMssagesList.contains(message)) {
            sharedMediaHolder.selectedItemLear.setVisibility(View.VISIBLE);
        } else {
            sharedMediaHolder.selectedItemLear.setVisibility(View.GONE);
        }

    }
}
