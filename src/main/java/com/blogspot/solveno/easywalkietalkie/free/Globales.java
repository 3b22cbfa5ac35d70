package com.blogspot.solveno.easywalkietalkie.free;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Shared app-wide state and constants. Every field is static, and the mutable ones are read and
 * written from other classes.
 */
public class Globales {
    public static final Boolean MOSTRAR_PUBLICIDAD=true;
    public static String copyright="© dic 2015";
    public static String autor="Example Developer";
    public static String loc_autor="Example City - Example Country";
    public static String url_autor="developer.example";
    public static String email_autor="author@developer.example";
    public static String noad_app_package_name="com.blogspot.solveno.easywalkietalkie.free";
    public static String url_store_app_details="https://play.google.com/store/apps/details?id=";

    public static Boolean adIntersticialMostrado=false;

    public static final String adMobID = "YOUR_ADMOB_BANNER_UNIT_ID";
    public static final String interstitialAdMobID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";

    public static  Bluetooth BT;

    public static ChatSQLite chatDB;

    public static Contactos Contactos;
	public static ArrayList<Contactos.Contact> contactsArrayList;

    /**
     * -1 equals TRANSPORT_STATE_DISABLED, so both transports start out disabled.
     */
    public static  byte wifiState=-1;
    public static  byte bluetoothState=-1;
    public static final byte WIFI_TRANSPORT=1;
    public static final byte BLUETOOTH_TRANSPORT=2;
    public static final byte TRANSPORT_STATE_DISABLED=-1;
    public static final byte TRANSPORT_STATE_DISCONNECTED=0; //Conexión de transporte de red disponible
    public static final byte TRANSPORT_STATE_CONNECTED=1; //Conexión WiFi con soporte UDP
    public static String localBluetoothName="";
    public static String localBluetoothMAC="";

    public static String locaWiFiIP="";
    public static String locaWiFiMAC="";
    public static int	localUDPControlPort=4004;
    public static int	localUDPAudioPort=4005;
    public static UDP localUDPControl;
    public static UDP localUDPAudio;

    public static String CMD="CMD";
    public static String CMD_SCAN="SCAN";
    public static String CMD_SCAN_OK="NACS";
    public static String CMD_PING="PING";
    public static String CMD_PING_OK="GNIP";

    public static final String CMD_CALL="CALL";
    public static final String CMD_ACCEPT_INC_CALL="ACCEPT_INC_CALL";
    public static final String CMD_CANCEL_INC_CALL="CANCEL_INC_CALL";
    public static final String CMD_CANCEL_OUT_CALL="CANCEL_OUT_CALL";
    public static final String CMD_TERMINATE="TERMINATE";

    public static final String CMD_CHAT_TEXT="CHAT"; //Se usa para iniciar el chat y para enviar mensajes

    public static Timer disconnectWaitTimer=null; //Si IN_call entonces => mostrar dialogo de desconexión y esperar reconexión. Durante disconnectWaitcounter mostrar mensajes de espera. Si pasa el tiempo, terminar llamada y volver el botón a IDLE
    public static final int	MAX_CONNECTION_WAIT=5000; //Tiempo para atratar de reconectar antes de mostrar dialogo de aviso
    public static final int	MAX_LOST_CONNECTION_WAIT=15000; //Tiempo para atratar de reconectarse, después del aviso se aborta.
    public static final int MAX_BT_CONNECT_TRIES=3; //Si BT discover falla, intenta esta cantidad de veces hasta abortar


    //MSGS
    //Generales
    public static final int MSG_TOAST=0;
    public static final int MSG_LIST_ITEM_CLICK=1;
    public static final int MSG_LOST_CONNECTION=2;
    //WiFi
    public static final int MSG_WIFI_ON=100;
    public static final int MSG_WIFI_OFF=101;
    public static final int MSG_WIFI_RESPONSE=104;
    //Bluetooth
    public static final int MSG_BLUETOOTH_ON=200;
    public static final int MSG_BLUETOOTH_OFF=201;
    public static final int MSG_ADD_BLUETOOTH_DEVICE=202;
    public static final int MSG_MAKE_BLUETOOTH_VISIBLE=203;
    public static final int MSG_BLUETOOTH_VISIBLE_COUNTDOWN=204;
    //Contactos
    public static final int MSG_ADD_CONTACT=300;
    public static final int MSG_UPDATE_CONTACT=301;
    public static final int  MSG_EDIT_REQUEST_CONTACT=302;
    public static final int  MSG_DELETE_REQUEST_CONTACT=303;
    public static final int MSG_EMPTY_CONTACT_LIST=304;
    public static final int MSG_NOTIFY_CONTACT_LIST_CHANGED=305;
    //CHAT
    public static final int MSG_LOAD_CHAT_FINISH=400;
    //Plus
    public static final int MSG_PICK_CONTACT_FROM_PHONE=1000;


    //Contactos
    public static String ContactsSerial="";
    public static Contactos.Contact currentContact=null;
    /**
     * Emoticon codes inserted into chat text are wrapped between these two tags.
     */
    public static final String EMOTICON_TAG_START="<emt>";
    public static final String EMOTICON_TAG_END="</emt>";

    //Settings
    public static int TALK_MODE_PTT=1;
    public static int TALK_MODE_CTT=2;
    public static Boolean useVolumeButtonsToTalk=false;
    public static int talkMode=TALK_MODE_PTT;
    public static Boolean notifyIncommingCallWithSound=true;
    public static String incommingCallSoundUri="";
    public static Boolean notifyIncommingCallWithVibration=true;
    public static Boolean notifyIncommingChatWithSound=true;
    public static String incommingChatSoundUri="";
    public static Boolean notifyIncommingChatWithVibration=true;
    public static Boolean sendTextWithEnterKey=true;
    /**
     * Index into chatTextSizes, so 1 selects 24.
     */
    public static int chatTextSize=0; //0,1,2
    /**
     * Index into chatTimeSizes, so 2 selects 18.
     */
    public static int chatTimeSize=0; //0,1,2
    public static int[] chatTextSizes={18,24,32};
    public static int[] chatTimeSizes={12,16,18};
    public static Boolean screenAlwaysActive=true;
    public static Boolean screenActivateWhenIcommingCall=true;
    /**
     * -1 lies outside any list index.
     */
    public static int lastContactIndexArrayList=-1;

    /*App state*/
    public static int appState=0;
    /**
     * appState is an int, and these byte constants widen to it unchanged when compared.
     */
    public static final byte APP_NOT_READY=0;
    public static final byte APP_READY=1;
    public static final byte APP_CALLING=2;
    public static final byte APP_RINGING=3;
    public static final byte APP_BUSY=4;

    /*App mode - NO USAR APP_MODE al mismo tiempo que appState*/
    public static int appMode=Globales.APP_MODE_TALK;
    public static final byte APP_MODE_TALK=1;
    public static final byte APP_MODE_CHAT=2;

    public static int appVolume=0;

    public static Boolean AppInBackground=false;

//Help
    public static Boolean promptForHelp=true;
    /**
     * ContextualHelp appends a two-letter code each time a help is shown. Nothing here bounds its
     * length.
     */
    public static String userEventsHistory="";
    /**
     * 10000 ms is 10 s.
     */
    public static int HELP_TIMEOUT=10000; //En msegs espera para mostrar los helps1
    public static int USER_TURN_ON_TRANSPORT_TIMEOUT=4000; //Tiempo mínimo para asumir que el usuario seguro activó el transporte
    public static int SCAN_WIFI_TIMEOUT=3000; //Tiempo entre scan wifi

    public static ContactsArrayAdapter contactsAdapter;

    public static ArrayAdapter<Chat.ChatItem> chatConversationArrayAdapter;
    public static ArrayList<Chat.ChatItem> chatArrayList;
}
