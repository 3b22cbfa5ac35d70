/*
 * Draws each ChatItem of a shared list as a chat bubble and opens the message menu on a long
 * click. Each row stores its item's lineIndex, lineId and convId in its own TextViews. The
 * long-click listener reads these back and passes them to Chat.openChatMessagesMenuDialog together
 * with the row view, which it paints black until the menu resets it. Bubble side and colour follow
 * origin, and text and time sizes follow settings held in Globales.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChatArrayAdapter extends ArrayAdapter<Chat.ChatItem> {

	Context context;
	/**
	 * The same list the ArrayAdapter holds, so removals made through the adapter also change
	 * items.
	 */
	ArrayList<Chat.ChatItem> items = new ArrayList<Chat.ChatItem>();
	LayoutInflater inflater;
	/**
	 * The row most recently long-clicked, handed to the menu so it can restore the background.
	 */
	View selectedView;

	public interface ChosenItemHistoryListener
	{
		public void onChosenItem(Contactos.Contact item);
	}

	static ChosenItemHistoryListener chosenItemListener;

	public ChatArrayAdapter(Context context, int textViewResourceId, ArrayList objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		ChatArrayAdapter.chosenItemListener = chosenItemListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
	{
		return getCustomView(position, cnvtView, prnt);
	}

	public View getView(int pos, View cnvtView, ViewGroup prnt)
	{
		return getCustomView(pos, cnvtView, prnt);
	}
	
	/**
	 * Builds the row for position; a position at or past the end of the list returns convertView
	 * unchanged.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent)
	{
		if (position < items.size())
		{
			ViewHolder holder = null;
			Chat.ChatItem rowItem = items.get(position);
			// A new row is inflated on every call but is used only when there is no convertView to
			// reuse.
			View v = inflater.inflate(R.layout.chat_message,parent, false);
			if (convertView == null)
			{
				convertView = v;
				holder = new ViewHolder();
				holder.txtChatMsg = (TextView) convertView.findViewById(R.id.chat_msg_textview);
				holder.txtChatLineIndex = (TextView) convertView.findViewById(R.id.chat_msg_lineindex);
				holder.txtChatLineId = (TextView) convertView.findViewById(R.id.chat_msg_lineid);
				holder.txtChatConvId = (TextView) convertView.findViewById(R.id.chat_msg_convid);
				holder.txtChatDatetime = (TextView) convertView.findViewById(R.id.chat_msg_datetime);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
	
			Chat.emoticonizeChatText(context, rowItem.text, holder.txtChatMsg);
			holder.txtChatLineIndex.setText("" + rowItem.lineIndex);
			holder.txtChatLineId.setText("" + rowItem.lineId);
			holder.txtChatConvId.setText(rowItem.convId);
	
		    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
		    String dateString = fmt.format(rowItem.datetime);
			holder.txtChatDatetime.setText(dateString);
			holder.txtChatDatetime.setTextSize(Globales.chatTimeSizes[Globales.chatTimeSize]);
			holder.txtChatMsg.setTextSize(Globales.chatTextSizes[Globales.chatTextSize]);
			
			// Assumes the message TextView sits in a RelativeLayout inside a LinearLayout; both
			// casts fail with any other layout.
			RelativeLayout contentLayout = (RelativeLayout) holder.txtChatMsg.getParent();
			LinearLayout rootLayout = (LinearLayout) contentLayout.getParent();
	
			if (rowItem.origin == 1)
			{
				rootLayout.setGravity(Gravity.RIGHT);    	
	            contentLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bubble_green));
			}
			else
			{
				rootLayout.setGravity(Gravity.LEFT);    	
	            contentLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bubble_yellow));
			}
			convertView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					selectedView = v;
					selectedView.setBackgroundColor(Color.BLACK);
					TextView txtChatMsg = (TextView) v.findViewById(R.id.chat_msg_textview);
					TextView txtChatIndex = (TextView) v.findViewById(R.id.chat_msg_lineindex);
					TextView txtChatId = (TextView) v.findViewById(R.id.chat_msg_lineid);
					TextView txtChatConvId = (TextView) v.findViewById(R.id.chat_msg_convid);

					// The values come from the row's own TextViews, so they describe whatever item
					// the row was last bound to.
					int chatIndex = Integers.parseInt(txtChatIndex.getText().toString());
					String chatConvId = txtChatConvId.getText().toString();
					int chatId = Integers.parseInt(txtChatId.getText().toString());
					Chat.openChatMessagesMenuDialog(context, chatIndex, chatConvId, chatId, selectedView);
					// Returning false means the long click is not reported as consumed.
					return false;
				}
			});
		}	
			
		return convertView;
	}

	private class ViewHolder
	{
		TextView txtChatMsg;
		TextView txtChatLineIndex;
		TextView txtChatLineId;
		TextView txtChatConvId;
		TextView txtChatDatetime;
	}

}
