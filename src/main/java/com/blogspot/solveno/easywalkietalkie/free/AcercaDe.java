package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AcercaDe {
	
	public AcercaDe(final Context ctx) {
		super();
		// Stays empty when the package lookup throws, so the title becomes the app name followed
		// by a single space.
		String packageVersion ="";
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			packageVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {				
		}
		String titulo = Lib.getApplicationName(ctx)+" "+packageVersion;
		
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.about);
		dialog.setTitle("");
		
		TextView textv1 = (TextView) dialog.findViewById(R.id.about_textView1);
		textv1.setText(titulo);
		
		TextView textv2 = (TextView) dialog.findViewById(R.id.about_textView2);
		textv2.setText(Globales.copyright+"\n"+Globales.autor+"\n"+Globales.loc_autor);
		
		TextView textv3 = (TextView) dialog.findViewById(R.id.about_textView3);
		textv3.setText(ctx.getResources().getString(R.string.about_info_free));

		// Listeners can be attached after show() because setContentView has already created the
		// buttons.
		dialog.show();
		
		//set up button actions
		Button rateAppButton = (Button) dialog.findViewById(R.id.about_rate_app_button);
		rateAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Lib.OpenAppInGooglePlay(ctx, ctx.getPackageName());
			}
		});
		
		Button moreAppsButton = (Button) dialog.findViewById(R.id.about_more_apps_button);
		moreAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Lib.openDeveloperAppsInGooglePlay(ctx, Globales.autor);
			}
		});
		
		Button updatesButton = (Button) dialog.findViewById(R.id.about_updates_button);
		updatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CheckAppUpdate.checkForAppUpdates(ctx,false);
			}
		});
		
		Button closeButton = (Button) dialog.findViewById(R.id.about_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
