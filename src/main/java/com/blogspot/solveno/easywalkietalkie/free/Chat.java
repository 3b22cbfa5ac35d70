/*
 * Handles chat messages on the UI side. ChatItem holds one message, and encodeChatText and
 * decodeChatText wrap text in an escaped, length-prefixed form. emoticonizeChatText turns <emt>
 * tags into 24x24 images cut from one sprite sheet. A long click on a list row opens
 * openChatMessagesMenuDialog, whose items delete one message, empty the conversation after
 * confirmation, share it, or open openChatMessageInfoDialog. These dialogs and removals all work
 * on the shared Globales.chatArrayList, its adapter and Globales.chatDB, and they index the list
 * by each item's lineIndex, so lineIndex must stay equal to the item's position. LoadChatAsyncTask
 * fills that same list for one conversation.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Chat {
	
	/**
	 * One chat message, as held in Globales.chatArrayList and drawn by the list adapter.
	 */
	public static class ChatItem
	{
		/**
		 * Id passed to chatDB.deleteChatMessageFromId when this message is deleted; both
		 * constructors leave it at 0.
		 */
		int lineId;
		String text;
		/**
		 * The adapter draws origin 1 as a right-aligned green bubble and any other value as a
		 * left-aligned yellow one.
		 */
		int origin;
		/**
		 * Position of this item in Globales.chatArrayList; removeChatConversationItem rewrites it
		 * after each deletion.
		 */
		int lineIndex;
		/**
		 * Milliseconds since the epoch, taken at construction; shown as HH:mm in the list and as
		 * dd/MM/yyyy HH:mm in the info dialog.
		 */
		long datetime;
		String convId;
		Contactos.Contact contact;
		
		public ChatItem()
		{
			this.lineId = 0;
			this.text = "";
			this.origin = 0;
			this.lineIndex = 0;
			this.datetime = System.currentTimeMillis();
			this.convId = "";
			this.contact = new Contactos.Contact();
		}
		
		public ChatItem(String text, int origin, int lineIndex, Contactos.Contact contact)
		{
			this.lineId = 0;
			this.text = text;
			this.origin = origin;
			this.lineIndex = lineIndex;
			this.datetime = System.currentTimeMillis();
			// The conversation id comes from Globales.currentContact, not from the contact
			// argument, so it depends on which contact is current when the item is built.
			this.convId = Contactos.getContactMACAddress(Globales.currentContact);
			this.contact = contact;
		}
	}

	/* Codifica y decodifica texto*/
	public static String encodeChatText(String text)
	{
		// Escapes first, then puts a prefix built by Lib.ceros from the escaped length with width
		// 3 in front; decodeChatText reads exactly three characters back as that length, so the
		// prefix must stay three characters wide.
		String outText = Lib.escape(text);
		outText = Lib.ceros(outText.length(), 3) + outText;
		return outText;
	}
	public static String decodeChatText(String text)
	{
		// The header says how many escaped characters follow; anything past them is ignored.
		int len = Integers.parseInt(Strings.first(text, 3));
		String dencodedText = Strings.substr(text, 3);
		// A header that claims more characters than follow is clamped, so the substring below
		// stays within the text.
		if (len > dencodedText.length())
			len = dencodedText.length();
		dencodedText = Lib.unescape(Strings.substr(text, 3, len));
		return dencodedText;
		
	}

	/**
	 * Builds styled text in which each <emt>...</emt> tag becomes one "*" character covered by an
	 * ImageSpan, then sets it on tv. The first pass collects plain text, placeholder offsets and
	 * tile coordinates; the second attaches the images, so a tile that does not fit the sheet
	 * leaves a plain "*".
	 */
	static public void emoticonizeChatText (Context act, String incommingText, TextView tv)
	{
		Bitmap emoticonsBitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.emoticons24x24);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int x = 0, y = 0;
		
		Boolean fin = false;
		String tmp = incommingText;
		// Mirrors what has been appended to sb; it is kept only to know the offset where each
		// placeholder lands.
		String spannedTxt = "";
		ArrayList<Integer> xs = new ArrayList<Integer>();
		ArrayList<Integer> ys = new ArrayList<Integer>();
		ArrayList<Integer> pos = new ArrayList<Integer>();
		
		int i = 0, p1 = 0, p2 = 0;		
		while (!fin)
		{
			// tmp is cut after every tag, so each search starts at the front of what is left.
			p1 = tmp.indexOf("<emt>");
			if (p1 >= 0)
			{
				if (p1 > 0)
				{
					sb.append(Strings.substr(tmp, i, p1));
					spannedTxt += Strings.substr(tmp, i, p1);
				}
				
				p2 = tmp.indexOf("</emt>");
		
				// The inner text lies between the two tags; its first two characters give column x
				// and its last two give row y. Example: "hi<emt>0102</emt>!" makes sb "hi*!" with
				// a placeholder at offset 2, and if "01" and "02" parse as 1 and 2, the tile is
				// cropped at (24, 48).
				String n2 = Strings.substr(tmp, p1 + "<emt>".length(), p2 - p1 - "<emt>".length());
				x = Integers.parseInt(Strings.first(n2, 2));		// x
				y = Integers.parseInt(Strings.last(n2, 2));			// y			
				// Skips past the closing tag: p2 plus six, which is the length of "<emt>" plus
				// one, the length of "</emt>".
				i = p2 + 1 + "<emt>".length();
				
				sb.append("*");
				xs.add(x);
				ys.add(y);
				// The placeholder's offset is the text length before the "*" is appended.
				pos.add(spannedTxt.length());
				spannedTxt += "*";
				
				tmp = Strings.substr(tmp, i);
				i = 0;
			}
			else
			{
				sb.append(tmp);
				spannedTxt += tmp;
				tmp = "";
			}
			// The loop ends once nothing is left, either after trailing plain text or when a tag
			// closes the string.
			fin = (tmp.length() == 0);
		}

		for (int k = 0; k < xs.size(); k++)
		{
			x = xs.get(k);
			y = ys.get(k);
			int p = pos.get(k);
			
			// A tile is drawn only if the sheet decoded and the 24-pixel cell at column x, row y
			// lies fully inside it; otherwise the "*" stays as text.
			if ((emoticonsBitmap != null) && (x >= 0) && (y >= 0) && ((x * 24 + 24) <= (emoticonsBitmap.getWidth())) && ((y * 24 + 24) <= (emoticonsBitmap.getHeight())))
			{	
				Bitmap emoticonBitmapCropped = Bitmap.createBitmap(emoticonsBitmap, x*24, y*24, 24, 24);
				ImageSpan span = new ImageSpan(act, emoticonBitmapCropped);
				// The span covers exactly the one placeholder character.
				sb.setSpan(span, p, p+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		tv.setText(sb, TextView.BufferType.SPANNABLE);
	}

	
	
	
	
	/**
	 * Shared with the listeners created in openChatMessagesMenuDialog; each call replaces it.
	 */
	static Dialog chatMessagesMenuDialog;
	
	/**
	 * Removes the item at lineIndex from the adapter, renumbers the rest and deletes database row
	 * id. Example: deleting index 1 of three items moves the old index 2 to position 1, and its
	 * lineIndex is rewritten to 1 so the next long click on its row still finds it.
	 */
	private static void removeChatConversationItem(int lineIndex, int id)
	{
		if (lineIndex < Globales.chatArrayList.size())
		{
			ChatItem cm = Globales.chatArrayList.get(lineIndex);
			Globales.chatConversationArrayAdapter.remove(cm);
			Globales.chatConversationArrayAdapter.notifyDataSetChanged();
			for (int i = 0; i < Globales.chatArrayList.size(); i++)
			{
				ChatItem temp_cm = Globales.chatArrayList.get(i);
				temp_cm.lineIndex = i;
				Globales.chatArrayList.set(i, temp_cm);
			}
			// The database row is found by id (lineId), not by list position.
			Globales.chatDB.deleteChatMessageFromId(id);
		}
	}

	/**
	 * Clears every row from the adapter and deletes the stored conversation convId.
	 */
	static void removeChatConversation(String convId)
	{
		Globales.chatConversationArrayAdapter.clear();
		Globales.chatConversationArrayAdapter.notifyDataSetChanged();
		Globales.chatDB.deleteChatConversation(convId);
	}

	/**
	 * Shows the long-click menu for one row; ctx must be an Activity because of the cast below.
	 * Each item click and a cancel all dismiss the menu and reset selectedView, which the adapter
	 * painted black on the long click.
	 */
	static public void openChatMessagesMenuDialog(final Context ctx,  final int chatLineIndex, final String chatConvId, final int chatLineId, final View selectedView)
	{
		chatMessagesMenuDialog = new Dialog(ctx);
		chatMessagesMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    chatMessagesMenuDialog.setContentView(R.layout.chat_message_menu);
	    chatMessagesMenuDialog.setCancelable(true);
	    ((Activity) ctx).getWindowManager().getDefaultDisplay();
	    chatMessagesMenuDialog.show();

	    LinearLayout menu_item1 = (LinearLayout) chatMessagesMenuDialog.findViewById(R.id.chat_message_menu_item1);
	    // Each item turns black when touched to show the press; returning false lets its click
	    // listener still fire.
	    menu_item1.setOnTouchListener(new View.OnTouchListener()
	    {
		    @Override
			public boolean onTouch(View v, MotionEvent event)
			{
	    		v.setBackgroundColor(Color.BLACK);		
				return false;
			}
		});
	    menu_item1.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				chatMessagesMenuDialog.dismiss();
				selectedView.setBackgroundColor(Color.TRANSPARENT);
				// Item 1 deletes only this message.
				removeChatConversationItem(chatLineIndex, chatLineId);		
			}
		});

	    LinearLayout menu_item2 = (LinearLayout) chatMessagesMenuDialog.findViewById(R.id.chat_message_menu_item2);
	    menu_item2.setOnTouchListener(new View.OnTouchListener()
	    {
		    @Override
			public boolean onTouch(View v, MotionEvent event)
			{
	    		v.setBackgroundColor(Color.BLACK);		
				return false;
			}
		});
	    menu_item2.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				chatMessagesMenuDialog.dismiss();
				selectedView.setBackgroundColor(Color.TRANSPARENT);
				// Item 2 empties the whole conversation only after the user confirms; the No
				// button does nothing.
				new AlertDialog.Builder(ctx)
					.setTitle(ctx.getResources().getString(R.string.talk_attention) + "!")
					.setMessage(ctx.getResources().getString(R.string.chat_menu_empty_chat) + "?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(ctx.getResources().getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									removeChatConversation(chatConvId);
								}
							})
					.setNegativeButton(ctx.getResources().getString(R.string.dialog_no),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									}
							}).show();							
			}
		});

	    LinearLayout menu_item3 = (LinearLayout) chatMessagesMenuDialog.findViewById(R.id.chat_message_menu_item3);
	    menu_item3.setOnTouchListener(new View.OnTouchListener()
	    {
		    @Override
			public boolean onTouch(View v, MotionEvent event)
			{
	    		v.setBackgroundColor(Color.BLACK);		
				return false;
			}
		});
	    menu_item3.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				chatMessagesMenuDialog.dismiss();
				selectedView.setBackgroundColor(Color.TRANSPARENT);
				// Item 3 shares the whole conversation as text; the subject stays empty when no
				// contact is current.
				String text = Globales.chatDB.getChatConversationToString(chatConvId);
				String sts = "";
				if (Globales.currentContact != null)
				{
					sts = ctx.getResources().getString(R.string.chat_share_subject) + " " + Globales.currentContact.name;
				}
				LibApp.shareText(ctx, text, sts);
			}
		});

	    LinearLayout menu_item4 = (LinearLayout) chatMessagesMenuDialog.findViewById(R.id.chat_message_menu_item4);
	    menu_item4.setOnTouchListener(new View.OnTouchListener()
	    {
		    @Override
			public boolean onTouch(View v, MotionEvent event)
			{
	    		v.setBackgroundColor(Color.BLACK);		
				return false;
			}
		});
	    menu_item4.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				chatMessagesMenuDialog.dismiss();
				selectedView.setBackgroundColor(Color.TRANSPARENT);
				// Item 4 shows the details of this message.
				openChatMessageInfoDialog(ctx, chatLineIndex);
			}
		});
	    
	    chatMessagesMenuDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				chatMessagesMenuDialog.dismiss();
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
		});
	}

	/**
	 * Shared with the listeners of the latest info dialog; each call replaces it.
	 */
	private static Dialog chatMessageInfoDialog;
	/**
	 * Shows the text, date, contact photo, name and transport of the message at chatLineIndex; an
	 * index past the end of the list shows nothing. ctx must be an Activity because of the cast.
	 */
	public static void openChatMessageInfoDialog(final Context ctx, final int chatLineIndex)
	{
		if (chatLineIndex < Globales.chatArrayList.size())
		{
			chatMessageInfoDialog = new Dialog(ctx);
			chatMessageInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			chatMessageInfoDialog.setContentView(R.layout.chat_message_info);
			chatMessageInfoDialog.setCancelable(true);
			((Activity) ctx).getWindowManager().getDefaultDisplay();
			chatMessageInfoDialog.show();

			TextView chat_message_info_text = (TextView) chatMessageInfoDialog.findViewById(R.id.chat_message_info_text);
			emoticonizeChatText(ctx, Globales.chatArrayList.get(chatLineIndex).text, chat_message_info_text);
		    
			TextView chat_message_info_datetime = (TextView) chatMessageInfoDialog.findViewById(R.id.chat_message_info_datetime);
		    SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		    String dateString = fmt.format(Globales.chatArrayList.get(chatLineIndex).datetime);
		    chat_message_info_datetime.setText(dateString);

			ImageView chat_message_info_contact_photo = (ImageView) chatMessageInfoDialog.findViewById(R.id.chat_message_info_contact_photo);
			String strPhotoUri = Globales.chatArrayList.get(chatLineIndex).contact.strPhotoUri;
			// With an empty photo URI the view keeps its layout default; if opening the stream
			// throws, the generic contact icon is used instead.
			if (strPhotoUri.length() > 0)
				{
				Uri photoUri = Uri.parse(strPhotoUri);
				if (photoUri != null)
				{
					Drawable contactPhoto = null;
					try
					{
						InputStream inputStream = ctx.getContentResolver().openInputStream(photoUri);
						contactPhoto = Drawable.createFromStream(inputStream, photoUri.toString());
						inputStream.close();
					}
					catch (IOException e)
					{
						contactPhoto = ctx.getResources().getDrawable(R.drawable.ic_contact);
					}
					chat_message_info_contact_photo.setBackgroundDrawable(contactPhoto);
				}
			}

		    TextView chat_message_info_contact_name = (TextView) chatMessageInfoDialog.findViewById(R.id.chat_message_info_contact_name);
		    chat_message_info_contact_name.setText(Globales.chatArrayList.get(chatLineIndex).contact.name);
    
		    TextView chat_message_info_transport = (TextView) chatMessageInfoDialog.findViewById(R.id.chat_message_info_transport);
		    // Stays empty when the transport type is neither 1 nor 2.
		    chat_message_info_transport.setText("");
		    // 1 = WiFi, 2 = Bluetooth
		    if (Contactos.getTransportType(Globales.chatArrayList.get(chatLineIndex).contact) == 1)
		    	chat_message_info_transport.setText("WiFi, IP=" + Globales.chatArrayList.get(chatLineIndex).contact.ipWifi + ", MAC=" + Globales.chatArrayList.get(chatLineIndex).contact.macWifi);
		    if (Contactos.getTransportType(Globales.chatArrayList.get(chatLineIndex).contact) == 2)
		    	chat_message_info_transport.setText("Bluetooth, name=" + Globales.chatArrayList.get(chatLineIndex).contact.nameBluetooth + ", MAC=" + Globales.chatArrayList.get(chatLineIndex).contact.macBluetooth);
		    
		    Button ok_button = (Button) chatMessageInfoDialog.findViewById(R.id.chat_message_info_ok_button);
		    ok_button.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					chatMessageInfoDialog.dismiss();
				}
			});
		    
		    chatMessageInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					chatMessageInfoDialog.dismiss();
				}

				});
	    }
		
	}
	
	/**
	 * Loads the conversation for macAddress into Globales.chatArrayList, showing a spinner
	 * meanwhile. The list backs the adapter, so it is filled on the UI thread.
	 */
	public static class LoadChatAsyncTask extends AsyncTask<String, Integer, String>
	{
		private Context ctx = null;
		public LoadChatAsyncTask(Context ctx, String macAddress)
		{
			this.ctx = ctx;
			this.macAddress = macAddress;
		}
		
		private static ProgressDialog loadingChatDialog = null;
		private String macAddress = "";

		@Override
		protected void onPreExecute()
		{  
			// loadingChatDialog is static, so each new task replaces the dialog that the next
			// onPostExecute dismisses.
			loadingChatDialog = new ProgressDialog(ctx);  
			loadingChatDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingChatDialog.setIndeterminate(true);
			loadingChatDialog.setCancelable(true);
			loadingChatDialog.setMessage(ctx.getResources().getString(R.string.chat_load_start));
			loadingChatDialog.show();  
		}  

		@Override
		protected String doInBackground(String... params)
		{
			// No background work is done; all loading happens in onPostExecute.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}  

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread, where the adapter reads the list.
			Globales.chatDB.loadChatToArrayList(macAddress);
			// Redraws the list after it has been refilled, then closes the spinner if one was
			// shown.
			Globales.chatConversationArrayAdapter.notifyDataSetChanged();
			if (loadingChatDialog != null)
				loadingChatDialog.dismiss();
		}
	}
}
