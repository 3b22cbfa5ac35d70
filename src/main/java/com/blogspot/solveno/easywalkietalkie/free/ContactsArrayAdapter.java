/*
 * Builds one row per Contact for a list or drop-down, showing name, address, transport icon and
 * photo. Taps on the row and on its edit and delete buttons become Handler messages for the owning
 * screen. getView and getDropDownView both delegate to getCustomView, which binds the contact at
 * that position. Each message carries the row position, so the receiver reads the contact from the
 * same list given to the constructor.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsArrayAdapter extends ArrayAdapter<Contactos.Contact>{
	ArrayList<Contactos.Contact> items;
	LayoutInflater inflater;
	Context ctx;
    /**
     * Holds the contact of the row currently being bound; it is overwritten on every call.
     */
    Contactos.Contact tempValues = null;
    Handler msgHandler;
    
   static ChosenItemHistoryListener chosenItemListener;
	/**
	 * The list is kept by reference here and by ArrayAdapter, so both see changes made to it.
	 */
	public ContactsArrayAdapter(
			Context context, int textViewResourceId,
			ArrayList items,
			Handler msgHandler) {
		super(context, textViewResourceId, items);
		ctx = context;
		this.items = items;
		this.msgHandler = msgHandler;
		chosenItemListener = chosenItemListener;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
        return getCustomView(position, convertView, parent);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
    /**
     * For a position at or past the end, convertView is returned as given, which may be null.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
    	final int itemPosition = position;
		if(position < items.size())
		{
			tempValues = items.get( position );
			// Inflated on every call, but used only when no recycled row is supplied.
			View v = inflater.inflate(R.layout.contact_list_item, parent, false);
			ImageView contactPhotoIcon;
			ImageView contactTransportTypeIcon;
			TextView contactText1;
			TextView contactText2;
			ImageButton contactEditIcon;
			ImageButton contactDeleteIcon;
			// A fresh row caches its child views in a ViewHolder tag for later reuse.
			if (convertView == null) {
					convertView = v;
				convertView.setTag(new ViewHolder(contactPhotoIcon = (ImageView) convertView.findViewById(R.id.contactPhotoIcon), 
						contactTransportTypeIcon = (ImageView) convertView.findViewById(R.id.contactTransportTypeIcon), 
						contactText1 = (TextView) convertView.findViewById(R.id.contactText1), 
						contactText2 = (TextView) convertView.findViewById(R.id.contactText2),
						contactEditIcon = (ImageButton) convertView.findViewById(R.id.contactEditIcon),
						contactDeleteIcon = (ImageButton) convertView.findViewById(R.id.contactDeleteIcon)));
			} else {
				// A recycled row reads its child views back from the tag.
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
				contactPhotoIcon = (ImageView) convertView.findViewById(R.id.contactPhotoIcon);
				contactTransportTypeIcon = viewHolder.contactTransportTypeIcon;
				contactText1 = viewHolder.contactText1;
				contactText2 = viewHolder.contactText2;
				contactEditIcon = viewHolder.contactEditIcon;
				contactDeleteIcon = viewHolder.contactDeleteIcon;
			}		
			// Listeners are reset on every bind, so they carry this row's position and not that of
			// the row the view last showed.
			contactEditIcon.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View arg0) {
						LibApp.sendDataToUI(msgHandler, Globales.MSG_EDIT_REQUEST_CONTACT, -1, -1, itemPosition);
					}
				}		
			);
			
			contactDeleteIcon.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View arg0) {
						LibApp.sendDataToUI(msgHandler, Globales.MSG_DELETE_REQUEST_CONTACT, -1, -1, itemPosition);
					}
				}
			);	
			
			// Layout Click Listener
			LinearLayout contactItem = (LinearLayout) convertView.findViewById(R.id.contactItem); 
			contactItem.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View arg0) {
						// Sends the position together with the tapped view.
						Object data[] = new Object[2];
						data[0] = itemPosition;
						data[1] = arg0;
						LibApp.sendDataToUI(msgHandler, Globales.MSG_LIST_ITEM_CLICK, -1, -1, data);
					}
				}
			);
			contactItem.setOnLongClickListener(
					new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							// Returning false leaves the long press unconsumed.
							return false;
						}
					});
			contactText1.setText(tempValues.name);
			Drawable icon = ctx.getResources().getDrawable(R.drawable.ic_contact);
			//Si seleccione por IP
			if(tempValues.ipWifi.length() > 0){
				contactText2.setText(tempValues.ipWifi);
				icon = ctx.getResources().getDrawable(R.drawable.ic_wifi);
			}	

			if(tempValues.macBluetooth.length() > 0){
				contactText2.setText(tempValues.macBluetooth);
				icon = ctx.getResources().getDrawable(R.drawable.ic_bluetooth);
			}	
			contactTransportTypeIcon.setImageDrawable(icon);
			
			// load the contact photo if there is one, otherwise the default icon
			if(tempValues.strPhotoUri.length() > 0)	
			{
				Uri photoUri = Uri.parse(tempValues.strPhotoUri);
				if(photoUri != null)
				{
					// If the URI gives no drawable, the default contact icon is shown.
					contactPhotoIcon.setImageURI(photoUri);
					if(contactPhotoIcon.getDrawable() == null)
						contactPhotoIcon.setImageResource(R.drawable.ic_contact);
				}
			}else
				contactPhotoIcon.setImageResource(R.drawable.ic_contact);
		}
		return convertView;
   }	
	
	/**
	 * Caches the six child views of one row so a recycled row needs no new lookups.
	 */
	private static class ViewHolder {	    
	    public final ImageView contactPhotoIcon;
	    public final ImageView contactTransportTypeIcon;
	    public final TextView contactText1;
	    public final TextView contactText2;
	    public final ImageButton contactEditIcon;
	    public final ImageButton contactDeleteIcon;

	    public ViewHolder(	ImageView contactPhotoIcon, 
	    					ImageView contactTransportTypeIcon,
	    					TextView contactText1, TextView contactText2,
	    					ImageButton contactEditIcon,
	    					ImageButton contactDeleteIcon)
	    {
	        this.contactPhotoIcon = contactPhotoIcon;
	        this.contactTransportTypeIcon = contactTransportTypeIcon;
	        this.contactText1  = contactText1;
	        this.contactText2  = contactText2;
	        this.contactEditIcon = contactEditIcon;
	        this.contactDeleteIcon = contactDeleteIcon;
	    }
	}
	
	public interface ChosenItemHistoryListener { void onChosenItem(Contactos.Contact chosenItem); }
}
