/*
 * Shows who has seen and who has received one group message. loadInfo reads seen and delivered
 * status records from StorageService on a background executor. It builds one flat list in which a
 * ListSection header comes before each non-empty group, seen first and then delivered, and posts
 * that list to the GroupMsgStatusAdapter on the main thread. onCreateView sets up the list,
 * resolves the message id, loads once and registers a receiver that reloads only for status
 * broadcasts naming the same id; onDestroyView unregisters it.
 */
package com.zalrebex.project.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.adapter.GroupMsgStatusAdapter;
import com.zalrebex.project.core.fileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.project.core.services.impl.StorageService;

import java.util.ArrayList;
import java.util.List;

import res.IdRes;
import res.LayoutRes;

public class GroupMsgStatusInfoScreen extends Fragment {
	
	/**
	 * Header row for the flat list; status holds the MessageStatus value of the group it heads.
	 */
	public class ListSection {

		int status;
		
		ListSection(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

	}

	private GroupMsgStatusAdapter adapter;
	private String mMsgId;
    private BroadcastReceiver updateStatusReceiver = null; 

	public GroupMsgStatusInfoScreen() {
	}
	
	/**
	 * Called from onCreateView and from the receiver; each call rebuilds the whole list and hands
	 * it to setItems.
	 */
	private void loadInfo(final String msgId) {
		final GroupMsgStatusInfoScreen self = this;		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				List<MessageStatusInfo> seenList = StorageService.INSTANCE.getMsgStatusInfoByMsgIdAndStatus(msgId, MessageStatus.seen.getValue());
				List<MessageStatusInfo> deliveryList = StorageService.INSTANCE.getMsgStatusInfoByMsgIdAndStatus(msgId, MessageStatus.delivery.getValue());
				
				// Typed as Object because it mixes ListSection headers with MessageStatusInfo
				// rows; for example, two seen and one delivered give a seen header, two rows, a
				// delivered header and one row, five items in all, while a null or empty group
				// adds no header.
				final List<Object> list = new ArrayList<>();
				
				if (seenList != null && !seenList.isEmpty()) {
					ListSection section = new ListSection(MessageStatus.seen.getValue());
					list.add(section);
					list.addAll(seenList);
				}
				
				if (deliveryList != null && !deliveryList.isEmpty()) {
					ListSection section = new ListSection(MessageStatus.delivery.getValue());
					list.add(section);
					list.addAll(deliveryList);
				}
				
				// The adapter is only touched on the main thread, so the finished list is handed
				// over through a main-looper Handler and not changed after the post.
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						self.adapter.setItems(list);
					}
				});				
			}
		};
		// The storage reads run off the main thread on the app's getMainExecutor2 executor.
		MainApplication.Companion.getMainExecutor2().execute(runnable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.group_msg_status_info_layout, container, false);
		
		RecyclerView recyclerView = view.findViewById(IdRes.recycler_view);
		RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
		
		// Created before loadInfo runs, because the posted callback calls setItems on
		// self.adapter.
		adapter = new GroupMsgStatusAdapter(getContext());
		
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adapter);
		
		FragmentActivity activity = getActivity();
		Intent intent = activity.getIntent();
		Bundle extras = intent.getExtras();
		// The message id comes from the screen's arguments, else the hosting activity's intent extras.
		mMsgId = (getArguments() != null ? getArguments() : extras).getString("com.zalrebex.dial.msg_id");
		
		loadInfo(mMsgId);
		
		final GroupMsgStatusInfoScreen self = this;
		
		updateStatusReceiver = new BroadcastReceiver() {
			
			
			@Override
			public void onReceive(Context context, Intent intent) {			
				String msgId = intent.getStringExtra("com.zalrebex.dial.msg_id");
				
				// Broadcasts for other messages are ignored, so only this screen's message is
				// reloaded.
				if (self.mMsgId.equals(msgId)) {
					loadInfo(msgId);
				}
			}
		};
		if (getContext() != null) {
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; with no context,
			// no receiver is registered at all.
			getContext().registerReceiver(self.updateStatusReceiver, new IntentFilter("com.zalrebex.dial.GROUP_MSG_STATUS_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
		}

		return view;
		
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentActivity activity = getActivity();
		// Pairs with the registration in onCreateView, so status broadcasts stop reaching this
		// screen once its view is gone.
		activity.unregisterReceiver(updateStatusReceiver);
	}
}
