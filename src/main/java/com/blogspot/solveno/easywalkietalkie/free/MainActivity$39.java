package com.blogspot.solveno.easywalkietalkie.free;

import android.app.AlertDialog;
import android.content.DialogInterface;

class MainActivity$39 implements Runnable {
    MainActivity$39() {
    }

    public void run() {
        MainActivity.helpTimer = null;
        if (Globales.promptForHelp) {
            new AlertDialog.Builder(MainActivity.ctx).setTitle(MainActivity.ctx.getResources().getString(R.string.help)).setMessage(MainActivity.ctx.getResources().getString(R.string.help_need_help_q)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(MainActivity.ctx.getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new ContextualHelp(MainActivity.ctx, MainActivity.helpNum);
                }
            }).setNegativeButton(MainActivity.ctx.getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }
}
