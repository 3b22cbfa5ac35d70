/*
 * Keeps chat messages in one SQLite table, one row per message with its conversation id, origin,
 * time and contact details. onCreate builds the table from the column names in ChatSQLFieldsNames,
 * and onUpgrade throws the whole table away and builds it again. Each read or write method opens
 * the database through the helper, runs one statement and closes it, so no connection or cursor
 * outlives a call. Rows are turned back into Chat.ChatItem objects. loadChatToArrayList fills the
 * shared Globales.chatArrayList and then tells MainActivity's handler that loading has finished.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

//****************************************************************************
//Clase para la gestión de mensajes de Chat en SQLite
//****************************************************************************
public class ChatSQLite extends SQLiteOpenHelper{
    
    /**
     * Raising this number makes onUpgrade run on the next open, and onUpgrade deletes every stored
     * message. It is also the only way a change to the column list reaches a database that already
     * exists.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * File name SQLiteOpenHelper gives the database inside the app's private databases folder.
     */
    private static final String DATABASE_NAME = "chat.db";
    private static final String CHAT_TABLE = "chatmsgs";
    private static final String DATABASE_DIR = Globales.noad_app_package_name;
    
    /**
     * This is the same object as this, and every method below gets its database through it.
     */
    private ChatSQLite sqLiteHelper = ChatSQLite.this;
    
  	//*****************************************************************************
    //onCreate() para crear tabla
    //*****************************************************************************
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// id is AUTOINCREMENT, so SQLite never hands out an id again after its row is deleted, and
    	// lineId values stay unique. datetime is TEXT: the millisecond time is stored as its
    	// decimal string. The ORDER BY clauses below therefore sort those strings character by
    	// character, which follows time order as long as every stored value has the same number of
    	// digits.
    	String createQuery = "CREATE TABLE " + CHAT_TABLE+"("+
    						ChatSQLFieldsNames.id + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
    						ChatSQLFieldsNames.origin + " INTEGER, "+
    						ChatSQLFieldsNames.datetime + " TEXT, "+
    						ChatSQLFieldsNames.chattext + " TEXT, "+
    						ChatSQLFieldsNames.convid + " TEXT, "+
    						ChatSQLFieldsNames.contactname + " TEXT, "+
    						ChatSQLFieldsNames.contactbtname + " TEXT, "+
    						ChatSQLFieldsNames.contactbtmac + " TEXT, "+
    						ChatSQLFieldsNames.contactwfip + " TEXT, "+
    						ChatSQLFieldsNames.contactwfmac + " TEXT, "+
    						ChatSQLFieldsNames.contacturi + " TEXT);";
	
        db.execSQL(createQuery);
    }
    
    //*****************************************************************************
    //onUpgrade() para cuando se sube versión de la BBDD
    //*****************************************************************************
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query;
        // Whatever oldVersion and newVersion are, no rows are carried over: the table is dropped
        // and onCreate makes it again, empty.
        query = "DROP TABLE IF EXISTS " + CHAT_TABLE;
        db.execSQL(query);
        onCreate(db);
    }
     
    //************************************************************************************************
    //Clase que contiene los nombres de los campos de la tabla de mensajes de Chat
    //************************************************************************************************
    public static class ChatSQLFieldsNames {
    	/**
    	 * These are the column names used by onCreate and by every query. The outer class can read
    	 * them although they are private, because the class is nested. Renaming one only affects
    	 * tables created afterwards, unless DATABASE_VERSION is raised as well.
    	 */
    	private static String id = "id";
    	private static String origin = "origin";
    	private static String datetime = "datetime";
    	private static String chattext = "chattext";
    	private static String convid = "convid";
    	private static String contactname = "contactname";
    	private static String contactbtname = "contactbtname";
    	private static String contactbtmac = "contactbtmac";
    	private static String contactwfip = "contactwfip";
    	private static String contactwfmac = "contactwfmac";
    	private static String contacturi = "contacturi";
    }
    
    //Constructor
  	public ChatSQLite(Context context){
  		// No CursorFactory is given, so the default cursors are used. The file is only opened on
  		// the first getWritableDatabase call, and that is also when onCreate or onUpgrade runs.
  		super(context, DATABASE_NAME, null, DATABASE_VERSION);
  	}
     
    //************************************************************************************************
    //Método addChatMessage(), para añadir un mensaje de Chat
    //************************************************************************************************
    public void addChatMessage(Chat.ChatItem chatMessage){
    	// Opening may run onCreate or onUpgrade first, so the first write after a version change
    	// lands in an empty table.
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
    	
    	ContentValues values  = new ContentValues();
    	
    	values.put(ChatSQLFieldsNames.origin, chatMessage.origin);
    	// The long time is stored as its decimal text, so 1500 becomes "1500". The readers turn it
    	// back into a long with Integers.parseLong.
    	values.put(ChatSQLFieldsNames.datetime, ""+chatMessage.datetime);
    	values.put(ChatSQLFieldsNames.chattext, chatMessage.text);
    	values.put(ChatSQLFieldsNames.convid, chatMessage.convId);
    	values.put(ChatSQLFieldsNames.contactname, chatMessage.contact.name);
    	values.put(ChatSQLFieldsNames.contactbtname, chatMessage.contact.nameBluetooth);
    	values.put(ChatSQLFieldsNames.contactbtmac, chatMessage.contact.macBluetooth);
    	values.put(ChatSQLFieldsNames.contactwfip, chatMessage.contact.ipWifi);
    	values.put(ChatSQLFieldsNames.contactwfmac, chatMessage.contact.macWifi);
    	
    	// SQLite assigns the new id, kept in the item so the line can be deleted by it.
    	chatMessage.lineId = (int) db.insert(CHAT_TABLE, null, values);
    	// Closed right away, as in every method here. A failed insert returns -1, so lineId holds
    	// -1 in that case after the cast to int.
    	db.close();
    }
    
    //************************************************************************************************
    //Método updateChatMessage(), para actualizar un mensaje
    //************************************************************************************************
    public int updateChatMessage(int IDChatMessage, Chat.ChatItem chatMessage){
    	// Overwrites every written field of the row whose id equals IDChatMessage with the item's
    	// values; the item's own lineId plays no part.
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        
        values.put(ChatSQLFieldsNames.origin, chatMessage.origin);
        values.put(ChatSQLFieldsNames.datetime, ""+chatMessage.datetime);
        values.put(ChatSQLFieldsNames.chattext, chatMessage.text);
        values.put(ChatSQLFieldsNames.convid, chatMessage.convId);
        values.put(ChatSQLFieldsNames.contactname, chatMessage.contact.name);
        values.put(ChatSQLFieldsNames.contactbtname, chatMessage.contact.nameBluetooth);
        values.put(ChatSQLFieldsNames.contactbtmac, chatMessage.contact.macBluetooth);
        values.put(ChatSQLFieldsNames.contactwfip, chatMessage.contact.ipWifi);
        values.put(ChatSQLFieldsNames.contactwfmac, chatMessage.contact.macWifi);
 
        // Returns the count of rows changed: 1 when the id exists and 0 when it does not, since id
        // is the primary key.
        int updateStatus = db.update(CHAT_TABLE, values, ChatSQLFieldsNames.id+" = ?", new String[] { ""+IDChatMessage});
        db.close();
        return updateStatus;
    }
    
    //************************************************************************************************
    //Método deleteChatMessageFromId(), para eliminar un mensaje de la base de datos buscado por Id
    //************************************************************************************************
    public int deleteChatMessageFromId(int IDChatMessage) {
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
    	
        // The id is joined into the WHERE text as a number, so 7 gives "id = 7". The result is the
        // number of rows removed, either 0 or 1.
        int deleteStatus = db.delete(CHAT_TABLE, ChatSQLFieldsNames.id+" = "+IDChatMessage, null);
        db.close();
        return deleteStatus;
    }
    
    //************************************************************************************************
    //Método deleteChatConversation(), para eliminar una conversación
    //************************************************************************************************
    public int deleteChatConversation(String convId){
    	int deleteStatus = 0;
    	
    	// An empty convId deletes nothing and returns 0 without opening the database; a null
    	// convId throws NullPointerException here.
    	if ( convId.length() > 0 ) {
	    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
	    	
	        // Removes every message of that conversation and returns how many rows went.
	        deleteStatus = db.delete(CHAT_TABLE, ChatSQLFieldsNames.convid+"=?", new String[] { convId });
	        db.close();
    	}
    	
        return deleteStatus; 
    }
    
    //************************************************************************************************
    //Método getChatConversationToString(), para obtener la conversación en forma de texto
    //************************************************************************************************
    public String getChatConversationToString(String convId){
    	// Builds plain text of one conversation, one line per message in datetime order, each
    	// shaped "dd/MM/yyyy HH:mm - name: text" and ending in a newline. When no rows match, the
    	// result stays "".
    	String chatConversation = "";
    	
    	String selectQuery = "SELECT * FROM " + CHAT_TABLE + " WHERE " + 
    						ChatSQLFieldsNames.convid + "=?" + 
    						" ORDER BY " + ChatSQLFieldsNames.datetime;
    	
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        // String.valueOf turns a null convId into the text "null", which is then matched like any
        // other id.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(convId) });
        
        int contChat = 0;
        
        if (!cursor.isClosed()  ) {
	        if ( cursor.moveToFirst() ) {
	        	do{
	        		Chat.ChatItem chatItem = new Chat.ChatItem();
	        		
	        		chatItem.lineIndex = contChat;
	        		chatItem.lineId = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.id));
	        		chatItem.origin = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.origin));
	        		// The stored text is turned back into a long millisecond value; every reader
	        		// below does the same.
	        		chatItem.datetime = Integers.parseLong(cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.datetime)));
	        		chatItem.text = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.chattext));
	        		chatItem.convId = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.convid));
	        		chatItem.contact.name = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactname));
	        		chatItem.contact.nameBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtname));
	        		chatItem.contact.macBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtmac));
	        		chatItem.contact.ipWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfip));
	        		chatItem.contact.macWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfmac));
	        		
	        		// A new formatter is made for each row and uses the default locale and time
	        		// zone. DateFormat.format accepts the boxed long as milliseconds since the
	        		// epoch.
	        		SimpleDateFormat fechaHoraSMS = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	        		String fechaHoraSMSstr = fechaHoraSMS.format(chatItem.datetime);
	        		
	        		// The text goes through LibApp.removeEmoticons before it is appended. Every
	        		// line, the last included, ends with "\n".
	        		chatConversation += fechaHoraSMSstr+" - "+chatItem.contact.name+": "+LibApp.removeEmoticons(chatItem.text)+"\n";
	        		
	        		contChat++;
	        	} while(cursor.moveToNext());
	        }
        }
        // Cursor and database are closed on every path, an empty result included.
        cursor.close();
        
        db.close();
        
        return chatConversation;
    }
    
    //************************************************************************************************
    //Método selectChatMessagefromId(), para obtener un mensaje de la base de datos buscado por Id
    //************************************************************************************************
    public Chat.ChatItem selectChatMessagefromId(int IDChatMessage) {
    	// Stays null when no row has that id, so callers must check for null.
    	Chat.ChatItem chatItem = null;
    	
        String selectQuery = "SELECT * FROM " + CHAT_TABLE + " WHERE " + ChatSQLFieldsNames.id +" = ?";
        
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
 
        // id is the primary key, so at most one row comes back.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { ""+IDChatMessage } );
 
        if (!cursor.isClosed() ) {
	        if (cursor.moveToFirst()) {
	            chatItem = new Chat.ChatItem();
        		// Only origin, time, text and contact fields are filled; lineId, lineIndex and
        		// convId keep whatever a new Chat.ChatItem starts with.
        		chatItem.origin = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.origin));
        		chatItem.datetime = Integers.parseLong(cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.datetime)));
        		chatItem.text = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.chattext));
        		chatItem.contact.name = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactname));
        		chatItem.contact.nameBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtname));
        		chatItem.contact.macBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtmac));
        		chatItem.contact.ipWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfip));
        		chatItem.contact.macWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfmac));
	        }
        }
        
        cursor.close();
        db.close();
        
        return chatItem;
    }
    
    //************************************************************************************************
    //Método selectChatMessage(), para obtener un mensaje de la base de datos según un criterio dado
    //************************************************************************************************
    public Chat.ChatItem selectChatMessage(String SQLwhere) {
    	Chat.ChatItem chatItem = null;
    	
        // SQLwhere is appended as raw SQL with no bound arguments, so the caller must pass a
        // complete condition with its own quoting, such as "convid = 'x' AND origin = 1". An empty
        // string selects from the whole table, and null throws NullPointerException.
        String selectQuery = "SELECT * FROM " + CHAT_TABLE;
        if ( SQLwhere.length() > 0 ) selectQuery += " WHERE "+SQLwhere;
        
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (!cursor.isClosed() ) {
	        // Only the first row of the result becomes an item; SQLwhere can carry an ORDER BY
	        // after its condition to choose which row that is.
	        if (cursor.moveToFirst()) {
	            chatItem = new Chat.ChatItem();
        		chatItem.origin = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.origin));
        		chatItem.datetime = Integers.parseLong(cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.datetime)));
        		chatItem.text = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.chattext));
        		chatItem.contact.name = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactname));
        		chatItem.contact.nameBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtname));
        		chatItem.contact.macBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtmac));
        		chatItem.contact.ipWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfip));
        		chatItem.contact.macWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfmac));
	        }
        }
        cursor.close();
        db.close();
 
        return chatItem;
    }
    
    //************************************************************************************************
    //Método listAllChatMessages(), para listar todos los mensajes almacenados en la base de datos
    //************************************************************************************************
    public void listAllChatMessages(){ 
    	// Reads every row of all conversations, ordered by the datetime text. It builds an item
    	// per row and formats its time, but nothing leaves the method.
    	String selectQuery = "SELECT * FROM " + CHAT_TABLE +
				" ORDER BY " + ChatSQLFieldsNames.datetime;
    	
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
 
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        if (!cursor.isClosed()  ) {
	        if ( cursor.moveToFirst() ) {
	            do {
	            	Chat.ChatItem chatItem = new Chat.ChatItem();
	                chatItem.lineId = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.id));
	                chatItem.convId = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.convid));
	                chatItem.origin = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.origin));
	                chatItem.datetime = Integers.parseLong(cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.datetime)));
	                chatItem.text = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.chattext));
	                chatItem.contact.name = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactname));
	                chatItem.contact.nameBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtname));
	                chatItem.contact.macBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtmac));
	                chatItem.contact.ipWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfip));
	                chatItem.contact.macWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfmac));
	                
	                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	                fmt.format(chatItem.datetime);
	            } while (cursor.moveToNext());
	        }
        }
        cursor.close();
        db.close();
    }
        
    //*****************************************************************************************************
    //loadChatToArrayList(), cargo los mensajes de una conversación en un ArrayList para poder manejarlos
    //*****************************************************************************************************
    public void loadChatToArrayList(String MACAddress) {
    	
    	// The shared list is emptied first. After the call it holds only the requested
    	// conversation, or nothing when MACAddress is empty.
    	Globales.chatArrayList.clear();
    	
    	if ( MACAddress.length() > 0 ) {
        	// MACAddress is matched against the convid column, and rows come back in datetime text
        	// order. lineIndex numbers them 0, 1, 2 in that order, which matches each item's
        	// position in Globales.chatArrayList.
        	String selectQuery = "SELECT * FROM " + CHAT_TABLE + " WHERE " + 
					ChatSQLFieldsNames.convid + "=?" + 
					" ORDER BY " + ChatSQLFieldsNames.datetime;
    	
			SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
			
			Cursor cursor = db.rawQuery(selectQuery, new String[] { MACAddress });
			
			int lineIndex = 0;
			
			if (!cursor.isClosed() ) {
				if (cursor.moveToFirst() ) {
					do{
		        		Chat.ChatItem chatItem = new Chat.ChatItem();
						
		        		chatItem.lineIndex = lineIndex;
		        		chatItem.lineId = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.id));
		        		chatItem.origin = cursor.getInt(cursor.getColumnIndex(ChatSQLFieldsNames.origin));
		        		chatItem.datetime = Integers.parseLong(cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.datetime)));
		        		chatItem.text = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.chattext));
		        		chatItem.convId = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.convid));
		        		chatItem.contact.name = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactname));
		        		chatItem.contact.nameBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtname));
		        		chatItem.contact.macBluetooth = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactbtmac));
		        		chatItem.contact.ipWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfip));
		        		chatItem.contact.macWifi = cursor.getString(cursor.getColumnIndex(ChatSQLFieldsNames.contactwfmac));
		        		
		        		Globales.chatArrayList.add(chatItem);
						
		        		lineIndex++;
					} while(cursor.moveToNext());
				}
			}
			cursor.close();
	        
	        // The database is closed before the finish message below is sent. That message goes
	        // out in every case, an empty MACAddress included, so the handler always learns that
	        // loading is over.
	        db.close();	
		}
		
		//Decirle al handler que se ha terminado de añadir items
		LibApp.sendDataToUI(MainActivity.mainMsgHandler, Globales.MSG_LOAD_CHAT_FINISH, -1, -1, -1);
    }
    
    //****************************************************************************************************
    //dropTable(), borrar toda la tabla SQLite
    //****************************************************************************************************
    public void dropTable( ){
    	SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
    	// Deletes every message of every conversation; onCreate then makes an empty table with the
    	// same columns.
    	db.execSQL("DROP TABLE IF EXISTS " + CHAT_TABLE);
	    onCreate(db);
    }
}
