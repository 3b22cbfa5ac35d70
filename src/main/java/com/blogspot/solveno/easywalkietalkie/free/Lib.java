/*
 * Static helpers for an Android app: text padding and filtering, checks on IPs, ports and URLs,
 * pulling a port or an IP out of a URL, reading and removing query-style fields, hashing and hex,
 * MIME lookup, Play Store links and screen and device setup. None of the methods keep shared
 * state, so they can be called in any order. Methods that cast their Context to Activity must get
 * an Activity. The Play Store, email and version helpers go through Android intents and the
 * package manager.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@TargetApi(8) public class Lib
{
	
	public static void log(String s)
	{
	}
	
	public static void log(String tag,String s)
	{
	}
	

	
	/**
	 * Left-pads the decimal text of n with zeros up to len characters, e.g. ceros(7,3) gives
	 * "007". If the number already has len or more digits it is returned unchanged. len minus the
	 * digit count must not exceed 20, the length of the zero run taken from.
	 */
	public static String ceros(int n,int len)
	{
		String c,s;
		c="00000000000000000000";
		s= ""+n;
		if (len>=s.length()) s=c.substring(0,(len-s.length()))+s;
		return(s);
	}

	/**
	 * ctx must be an Activity, because it is cast to reach its WindowManager.
	 */
	public static int getScreenWidth(Context ctx)
	{
        return(((Activity) ctx).getWindowManager().getDefaultDisplay().getWidth());
	}
	
	public static int getScreenHeight(Context ctx)
	{
        return(((Activity) ctx).getWindowManager().getDefaultDisplay().getHeight());
	}
	
	/**
	 * SystemClock.sleep keeps waiting through thread interrupts and does not throw
	 * InterruptedException.
	 */
	public static void sleep(long millis)
	{
		SystemClock.sleep(millis);
	}


	/**
	 * Rebuilds a map from the text of a map's toString, such as "{a=1, b}". The outer braces are
	 * cut off, entries are split on ", " and then on "=". That example gives a→"1" and b→"". A
	 * token with no "=" or with more than one "=" maps its key to the empty string. Returns null
	 * for a null object.
	 */
	public static HashMap<String,String> Obj2Map(Object obj)
	{
		HashMap<String,String> map;
		int i; 
		String[] tokens;
		String strObj;
		String[] part;
		
		if (obj!=null)
		{
			map = new HashMap<String, String>();
			strObj = obj.toString();
			strObj = strObj.substring(1);
			strObj = strObj.substring(0, strObj.length()-1);
			tokens = strObj.split(", ");
	
			for (i=0;i<tokens.length;i++)
			{
				part = tokens[i].split("=");
				if (part.length==2)
				{
					map.put(part[0],part[1]);
				} else
					map.put(part[0],"");
			}
			return(map);
		}
		return(null);		
	}
	

	public static void PrinlnMap(HashMap<String,String> map)
	{
        for (String key : map.keySet())
        {
            System.out.println("qqq key=" + key + ", value=" + map.get(key));
        }
	}

	public static void PrinlnObj(Object obj)
	{
		PrinlnMap(Obj2Map(obj));
	}

	/**
	 * Returns true when the most recent running task's top activity belongs to another package.
	 * That means another app now covers this one.
	 */
	public static boolean isApplicationGoingToBackground(final Context context) 
	{
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) 
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) 
            {
                return true;
            }
        }
        return false;
	}

	
	public static Boolean isIpValid(String ip)
	{ 
		Boolean ok;
		ok = ((ip!=null) && (ip.length()>0));
		if (ok)
		{
			String[] tokens;
			Integer i;
			tokens = ip.split("\\.");
			ok = (tokens.length==4);
			if (ok)
			{
				for (i=0;(ok) && (i<tokens.length);i++)
				{
					ok = (Strings.isNatural(tokens[i])) && (Double.parseDouble(tokens[i])<=255);
				}
			}
		}
		return(ok);
	}
	
	
	/**
	 * Accepts 1024 to 65535, so ports below 1024 are rejected. Parsing as double keeps long digit
	 * strings from overflowing before the range check.
	 */
	public static Boolean isPortValid(String port)
	{
		Boolean ok;
		double p;
		ok = ((port!=null) && (port.length()>0));
		if (ok)
		{
			ok = (Strings.isNatural(port));
			if (ok)
			{
				p = Double.parseDouble(port);
				ok = ((p<=65535) && (p>=1024));
			}
		}
		return(ok);	
	}
	
	
	public static Boolean isIpPortValid(String ipport)
	{
		Boolean ok;
		Integer separador;
		
		ok=true;
		separador = ipport.indexOf(":");
		if (separador<0) ok=false;
		if (ok)
		{
			String ip="",port="";
			ip = ipport.substring(0, separador);
			port = ipport.substring(separador+1);
			ok = (isPortValid(port)) && (isIpValid(ip));
		}		
		return(ok);
	}
	
	
	public static String getApplicationName(Context context) 
	{
	    return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
	
	

	/**
	 * Returns an empty string when the package manager cannot find this package.
	 */
	public static String getVersionName(Context ctx)
	{
		String versionName;
		versionName="";
		try
		{
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
		} 
		return(versionName);
	}
	
	public static String getMimeType(String url)
	{
	    String type = null;
	    url = url.toLowerCase();
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    int pos;
	    if (extension.length()==0)
	    {
	    	pos = url.lastIndexOf(".");
	    	if (pos>0)
	    	{
	    		extension = url.substring(pos+1,url.length());
	    	}
	    }
	    
	    if (extension != null) 
	    {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    if (type==null)
    	{
	    	type = "*/*";
    	}
	    return(type);
	}
	

	/**
	 * Both bounds are inclusive: with min 3 and max 5, nextInt(3) yields 0 to 2, so the result is
	 * 3 to 5. max must be at least min.
	 */
	public static int aleatorio(int min,int max)
	{
		int randomNum;
		
	    Random rand = new Random();
		randomNum = rand.nextInt((max - min) + 1) + min;
		return(randomNum);
	}
	
	
	
	/**
	 * Tries to bind both a TCP and a UDP socket on the port. Any IOException from either bind
	 * marks the port as taken. The finally block closes whatever was opened, so the check itself
	 * does not keep the port. Ports outside 1024–65535 throw IllegalArgumentException.
	 */
	public static boolean portIsAvailable(int port)
	{
	    boolean isAvailable = true;
	    ServerSocket ss = null;
	    DatagramSocket ds = null;

	    if (port < 1024 || port > 65535) throw new IllegalArgumentException("Invalid start port: " + port);

	    try 
	    {
	        ss = new ServerSocket(port);
	        ss.setReuseAddress(true);
	        ds = new DatagramSocket(port);
	        ds.setReuseAddress(true);
	    }
	    catch (IOException e)
	    {
	        isAvailable = false;
	    } 
	    finally 
	    {
	        if (ds != null) {
	            ds.close();
	        }
	        if (ss != null) {
	            try {
	                ss.close();
	            } catch (IOException e) {
	                /* should not be thrown */
	            }
	        }
	    }
	    return(isAvailable);
	}
	
	/**
	 * Same range as isPortValid, but portNum must not be null.
	 */
	public static Boolean PortOk(String portNum)
	{
		Boolean ok;
		double nro;
		ok = (portNum.length()>0);
		if (ok)
		{
			ok = Strings.isNatural(portNum); 
			if (ok)
			{
				nro = Double.parseDouble(portNum);
				ok = (nro>=1024 && nro<=65535);
			}
		}
		return(ok);
	}
	
	
	/**
	 * Returns the explicit port, or 443 for https and 80 for anything else when no port is given.
	 * Returns -1 when the port text fails PortOk.
	 */
	public static int getPortFromUrl(String url)
	{
		int portNum, dosptos,p;
		String s,strport;
		
		portNum=-1;
		s = url.trim().toLowerCase();
		if (Strings.first(s, 7).equals("http://") || Strings.first(s, 8).equals("https://"))
			dosptos = s.indexOf(":",7);
		else
			dosptos = s.indexOf(":");
		// A colon at index 0 or 1 counts as no colon, so the default port is used.
		if (dosptos>1)
		{
			strport = Strings.substr(s,dosptos + 1);
			p = strport.indexOf("/");
			if (p>=0) strport = Strings.substr(strport, 0,p);
			if (PortOk(strport)) portNum = Integer.parseInt(strport);
		} else
		{
			portNum = Strings.first(s, 8).equals("https://") ? 443 : 80;
		}
		return(portNum);
	}
	
	public static Boolean isUrl(String s)
	{
	   Boolean result,found;
	   String s1,alfa;
	   Boolean puntos,prefijoOk;
	
	   puntos=false;
	   result=true;
	   s1 = s.trim().toLowerCase();
	   if (s1.length()>0)
	   {
		   result = true;
		   prefijoOk = true;
		   if (!Strings.first(s1, 7).equals("http://"))
			   if (!Strings.first(s1, 8).equals("https://"))
				   prefijoOk = (s1.indexOf("/") < 0);
		   if (prefijoOk) 
		   {
			   s1 = s1.toLowerCase();
			   alfa = "abcdefghijklmnopqrstuvwxyz0123456789-_.!*'();:@&=+$,/?#[]%";
			   for (int i=0;i<s1.length();i++)
			   {
				    found = alfa.indexOf(s1.substring(i,i+1))>=0;
					if (!found) result=false;
					if (s1.substring(i,i+1).equals(".")) puntos=true;
			   }
		   } else
		   {
			   result = false;
		   }
	   }
	   if (result && puntos)
	   {
		   result = getPortFromUrl(s1)>=0;
	   }
	   return(result && puntos);
	}


	public static String Url2IP(String UrlScanned)
	{
		int i,p,pos;
		String[] partes;
		String ip;
		Boolean parteOk;
		
		 ip="";
		 p = UrlScanned.toLowerCase().indexOf("http://");
		 if (p==0)
		 {
			ip = Strings.removeFirst(UrlScanned, "http://".length());
			pos = ip.lastIndexOf(":");
			if (pos>=0) ip = ip.substring(0, pos);
			partes = Strings.splitstr(ip, ".");
			if (partes.length==4)
			{
				parteOk=true;
				for (i=0;i<partes.length;i++)
				{
					if ((!Strings.isNatural(partes[i])) || (Integer.parseInt(partes[i])>255)) parteOk=false;
				}
				if (!parteOk) ip="";
			} else
				ip="";
				
		 }
		 return(ip);
	}

	
	
	public static String Base64Decode(String b64)
	{
		String s;
		s="";
	    return(s);
	}
	

	/**
	 * NO_WRAP keeps the output on one line. The bytes come from the platform default charset.
	 */
	public static String Base64Encode(String s)
	{
		String b64;
		b64 = Base64.encodeToString(s.getBytes(),Base64.NO_WRAP	);
	    return(b64);
	}
	
	/**
	 * Each digest byte is masked to 0–255 and written as two lowercase hex digits through Int2Hex.
	 * The 16-byte MD5 digest therefore becomes 32 characters.
	 */
	public static String md5(String s)
	{
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) 
		{
			e1.printStackTrace();
		} 
		md.update(s.getBytes());
		byte[] digest = md.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<digest.length;i++) {
		hexString.append(Int2Hex(0xFF & digest[i]));
		}
		String smd5 = hexString.toString();
		return(smd5);
	}
	

	/**
	 * Pads a single digit with a leading zero, e.g. 10 gives "0a", so values 0–255 always give two
	 * characters.
	 */
	public static String Int2Hex(int n)
	{
		String s;
		s = Integer.toHexString(n);
		if (s.length() == 1) s = "0" + s;
		return(s);
	
	}

	
	/**
	 * Accepts exactly two hex digits in either case, e.g. "Ff" gives 255. Any other input gives 0,
	 * the same as "00".
	 */
	public static int Hex2Int(String h)
	{
		int result;
		String s;
		Boolean ok;
		
		result=0;
		if (h.length()==2)
		{
			ok=true;
				s = h.toLowerCase();
				for (int i=0;i<s.length();i++)
				{
					if ("0123456789abcdef".indexOf(Strings.substr(s, i, 1))<0) ok=false; 
				}
				if (ok) result = Integer.parseInt(s,16);		
		}
		return(result);
	}

	/**
	 * The one-argument URLEncoder.encode uses the platform default encoding and turns spaces into
	 * "+".
	 */
	public static String escape(String s)
	{
		return(URLEncoder.encode(s));
	}
	

	public static String unescape(String s)
	{
		return(URLDecoder.decode(s));
	}
	
	
	/**
	 * separador and comparador are regular expressions for String.split, so characters such as "?"
	 * or "|" must be escaped. If the field repeats, the last occurrence with a value wins. For
	 * "a=1&b=2" with "&" and "=", searching "b" gives "2"; a missing field gives "".
	 */
	public static String getFieldValueFromUrl(String Url,String fieldToSearch, String separador, String comparador)
	{
		String[] tokens;
		String[] partes;
		String valor;
		
		valor = "";
		tokens = Url.split(separador);
		for (int i=0;i<tokens.length;i++)
		{
			partes = tokens[i].split(comparador);
			if (partes[0].equals(fieldToSearch))
			{
				if (partes.length>1) valor = partes[1];
			}
		}
		return(valor);
	}
	

	/**
	 * Rebuilds the string from the other fields, each followed by separador, and then drops the
	 * trailing separator. "a=1&b=2&c=3" without "b" becomes "a=1&c=3". The trailing separator is
	 * only removed when separador is a single character, since only the last character is
	 * compared.
	 */
	public static String RemoveFieldValueFromUrl(String Url,String fieldToSearch, String separador, String comparador)
	{
		String[] tokens;
		String[] partes;
		String newUrl,s;
		
		newUrl = "";
		tokens = Url.split(separador);
		for (int i=0;i<tokens.length;i++)
		{
			partes = tokens[i].split(comparador);
			if (partes[0].equals(fieldToSearch))
			{
				if (partes.length>1) s = partes[1];
			} else
			{
				newUrl = newUrl + tokens[i] + separador;
			}
		}
		if (Strings.last(newUrl).equals(separador)) newUrl = Strings.removeLast(newUrl);
		return(newUrl);
	}


	/**
	 * requestWindowFeature must run before the activity sets its content view, so call this early
	 * in onCreate.
	 */
	public static void ForceScreenPortrait(Context ctx)
	{
    	((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
    	((Activity) ctx).requestWindowFeature(Window.FEATURE_NO_TITLE);
    	((Activity) ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	((Activity) ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if((((Activity) ctx).getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE))
        {
        	((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
 	}


	/**
	 * Lowercases and keeps only letters a–z, digits and underscore, e.g. "Hola Mundo!" gives
	 * "holamundo".
	 */
	public static String filtrar(String s)
	{
		char ch;
		String permitidos, news;
		news = "";
		permitidos = "abcdefghijklmnopqrstuvwxyz_0123456789"; 
		String s1 = s.toLowerCase();
		for (int i=0;i<s1.length();i++)
		{
			ch = s1.charAt(i);
			if (permitidos.indexOf(ch)>=0) news = news + ch;
		}
		return(news);
	}
	
	
	/**
	 * Adds up the character codes, e.g. "AB" gives 65 + 66 = 131.
	 */
	public static int CheckSum(String s)
	{
		int sum;
		sum=0;
		for (int i=0;i<s.length();i++)
		{
			int ascii = s.charAt(i);
			sum = sum + ascii;
		}
		return(sum);
	}

	public static Boolean DeviceIsEmulator()
	{
		String deviceBrand;
		deviceBrand = Build.BRAND;
		return(deviceBrand.equalsIgnoreCase("generic"));
	}

	public static void hideEditTextKeyboard(Context ctx,EditText et)
	{
	    InputMethodManager imm = (InputMethodManager)ctx.
	        getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

	}

	
   public static void OpenAppInGooglePlay(final Context ctx, final String appPackageName)
   {
       try
       {
    	   ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
       } 
       catch (ActivityNotFoundException anfe)
       {
    	   ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
       }
   }
 
  
   public static void openDeveloperAppsInGooglePlay(final Context ctx, final String developerName)
   {
       try
       {
    	   ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://play.google.com/store/apps/developer?id=" + developerName)));
       } 
       catch (ActivityNotFoundException anfe)
       {
    	   ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developerName)));
       }
   }


   /**
    * Skips repeating the manufacturer when the model name already starts with it.
    */
   public static String getDeviceName()
   {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) return(model);
	  return(manufacturer + " " + model);
   }
   

   public static String getAppVersionName(Context ctx)
   {
	  String version;
	  PackageInfo pInfo;
	  
	  pInfo=null;
	  version="";
	  try 
	  {
	      pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	  } catch (PackageManager.NameNotFoundException e)
	  {
		e.printStackTrace();
	  }
	  if (pInfo!=null) version = pInfo.versionName;
	  return(version);
	}


   /**
    * Overwrites the shared DisplayMetrics in place. DENSITY_DEFAULT is 160, so a density of 2
    * gives 320 dpi on both axes.
    */
   public static void changeDensity(Context ctx, float desiredDensity)
   {
	       DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
	       metrics.density = desiredDensity;
	       metrics.xdpi = desiredDensity * DisplayMetrics.DENSITY_DEFAULT;
	       metrics.ydpi = desiredDensity * DisplayMetrics.DENSITY_DEFAULT;
	       metrics.densityDpi = (int) (desiredDensity * DisplayMetrics.DENSITY_DEFAULT);
	       ctx.getResources().updateConfiguration(null, null);
   }
}
