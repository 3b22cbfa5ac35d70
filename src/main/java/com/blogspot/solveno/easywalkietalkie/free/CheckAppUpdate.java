/*
 * Reads the app store page for this app, finds the published version and, when the installed one
 * is older, offers to open the store listing. checkForAppUpdates or the constructor starts a
 * CheckForUpdatesAsyncTask at once. onPreExecute shows a cancellable progress dialog unless
 * silentMode is set, and doInBackground downloads the page and fills MarketVersionName and
 * ExistingVersionName. onPostExecute then compares the two on the main thread. The two version
 * fields and the cancel flag carry the results between the stages, the task's own result always
 * being null. In silent mode the update-available dialog is the only thing that can appear.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//*******************************************************************************
//Obtención de nueva versión desde Google Play automáticamente
//*******************************************************************************
	
public class CheckAppUpdate {
	   /**
	    * Both stay "" until doInBackground parses them; an empty MarketVersionName is how
	    * onPostExecute recognises a failed check.
	    */
	   String MarketVersionName = "";  
	   String ExistingVersionName = "";  
	   Context ctx;
	   Boolean silentMode;
	   String AppID;
	   
       public CheckAppUpdate(Context context, String appID, Boolean SilentMode) {
    	   ctx = context;
    	   AppID = appID;
    	   silentMode = SilentMode;
    	   
    	   // The check starts as soon as the object exists. The progress dialog in onPreExecute is
    	   // built with ctx, so construct this on the main thread.
    	   new CheckForUpdatesAsyncTask().execute();
       }
    
       public static void checkForAppUpdates(Context context, Boolean SilentMode) {
	        PackageInfo pInfo;
	        try {
	        	//Obtener appID desde su Context
	        	pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    		// If the package lookup fails, the exception is only printed and no check starts.
	    		new CheckAppUpdate(context, pInfo.packageName, SilentMode);
	        } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
       }
    
       private class CheckForUpdatesAsyncTask extends AsyncTask<String, String, String> {
    	   /**
    	    * Set by the dialog's cancel listener. Cancelling does not stop the download; it only
    	    * keeps onPostExecute from showing anything.
    	    */
    	   Boolean cancelar = false;
    	          	   
           ProgressDialog dialog;  
    
           @Override
           protected void onPreExecute() {
        	   super.onPreExecute();
        	   
        	   if ( ! silentMode ) {
        		   dialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(R.string.check_update_searching));  
        	   
        		   dialog.setCancelable(true);
        		   dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelar = true;
						}
					});
        	   }
           }
    
           @Override
           protected String doInBackground(String... params) {    
           		 try {  
           		        String Html = GetHtml(Globales.url_store_app_details+AppID);
           		        
          		        // Matches the softwareVersion marker up to the next "</d", as in
          		        // softwareVersion">  1.2.3  </d.
          		        Pattern pattern = Pattern.compile("softwareVersion\">[^<]*</d");
          		        
           		        final Matcher matcher = pattern.matcher(Html);
           		        
           		        // With no match, group(0) throws and the catch below swallows it. The store
           		        // version stays "", and the check is reported as failed unless silent.
           		        matcher.find();
           		        
           		        // Takes the text between the match's first '>' and its first '<'. For the
           		        // example above that is "  1.2.3  ", which trim then reduces to "1.2.3".
           		        MarketVersionName = matcher.group(0).substring(matcher.group(0).indexOf(">")+1, matcher.group(0).indexOf("<"));
           		        MarketVersionName = MarketVersionName.trim(); //得到market版本号  
           		         
           		        // Reached only when the store version parsed, so a failed parse leaves
           		        // both fields "".
           		        PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);  
           		        ExistingVersionName = packageInfo.versionName;  //得到当前软件版本号  
           		        ExistingVersionName = ExistingVersionName.trim();  
		          } catch (Exception e) {  
		          }  
               // The outcome travels through the fields, not through this return value.
               return null; 
           }  
    
           @Override
           protected void onPostExecute(String result) 
           {  
        	   super.onPostExecute(result);
               
        	   // The dialog exists only when not silent, the same condition as in onPreExecute.
        	   if ( ! silentMode ) { dialog.dismiss();dialog = null; }
        	   
           	   // There are three outcomes: a cancelled check shows nothing, and an empty store
           	   // version means the fetch or parse failed. Otherwise the two versions are compared.
           	   if ( ! cancelar && MarketVersionName.length() == 0 ) {
           		   if ( ! silentMode )
           			   Toast.makeText(ctx, ctx.getResources().getString(R.string.check_update_failed), Toast.LENGTH_LONG).show();
           	   } else if ( ! cancelar ) {
		           // Compared part by part, as numbers where both parts are: an installed "1.10"
		           // counts as newer than a store "1.9".
		           if ( compareVersions(ExistingVersionName, MarketVersionName) < 0 ) {
		                  AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);    
		
		                  alertDialog.setTitle(ctx.getResources().getString(R.string.check_update_available));   
		
		                  alertDialog.setMessage(ctx.getResources().getString(R.string.check_update_you_are_using)+" "+ExistingVersionName+"\n" +   
		                      ctx.getResources().getString(R.string.check_update_new_version_available1)+ " "+MarketVersionName+" "+ctx.getResources().getString(R.string.check_update_new_version_available2)+"\n"+
		                      ctx.getResources().getString(R.string.check_update_ask_download)  
		                      );    
		
		                  alertDialog.setPositiveButton(ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {    
		                      @Override
		                      public void onClick(DialogInterface dialog, int which) {							  
		                    	  try{
		                    		  // Opens the listing through the market scheme; when no
		                    		  // activity handles it, the same listing opens as a web page
		                    		  // instead.
		                    		  ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+AppID)));
		                    	  }catch(ActivityNotFoundException e){
		                    		  ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+AppID)));  
		                    	  }
		                      }  
		                  });    
		
		                  alertDialog.setNegativeButton(ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {    
		                      @Override
		                      public void onClick(DialogInterface dialog, int which) {    
		                      }    
		                  });    
		
		                  alertDialog.show();  
		             } else {
		            	//Si estamos en silencioso no dar mensaje, ya que solo quiero avisar de que hay actualización, pero
		            	//si estoy actualizado no quiero que salte algo porque sí
		            	if ( ! silentMode )
		            		Toast.makeText(ctx, ctx.getResources().getString(R.string.check_update_you_are_updated),  
		           	           Toast.LENGTH_LONG).show();
		             }
           	   }
           }  
       }
        
       /**
        * Dotted versions, part by part; a missing part counts as 0.
        */
       static int compareVersions(String a, String b) {
    	   // Splits on literal dots and walks the longer list, padding the shorter one with "0".
    	   // For "1.2" against "1.2.0" it compares 1 with 1, 2 with 2 and 0 with 0, then returns
    	   // 0.
    	   String[] pa = a.split("\\."), pb = b.split("\\.");
    	   for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
    		   String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
    		   // When Strings.isNatural accepts both parts they are compared through Double, so
    		   // "10" beats "9" and long digit strings cannot overflow an int. Otherwise
    		   // String.compareTo decides. Callers use only the sign of the result.
    		   int c = Strings.isNatural(x) && Strings.isNatural(y) ? Double.compare(Double.parseDouble(x), Double.parseDouble(y)) : x.compareTo(y);
    		   if (c != 0) return c;
    	   }
    	   return 0;
       }

       /**
        * readLine drops line breaks, so the page comes back as one string. Any exception returns
        * "", so a page cut short is not taken for the whole one.
        */
       private String GetHtml(String url) {
    	        String strResult = "";    
    	        BufferedReader in = null;
		
		        try    
		        {    
		            URL pageUrl = new URL(url);    
		            URLConnection spoof = pageUrl.openConnection();    
		            spoof.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");    
		            in = new BufferedReader(new InputStreamReader(spoof.getInputStream()));    
		
		            String strLine = "";    
		            while ((strLine = in.readLine()) != null)    
		            {    
 		                strResult += strLine;    
		            }    
		        }    
		        catch (Exception e)    
		        { strResult = ""; }	
		        // Closing sits outside the first try, so an error while closing cannot replace a
		        // result already built, and the close also runs after a failed read.
		        try { if (in != null) in.close(); } catch (Exception e) {}
		        return strResult;    
       }    
   }
