/*
 * Shows one of three help dialogs, picked by the number 1, 2 or 3 passed to the constructor. The
 * constructor builds a title-less dialog with a transparent background, sets that number's layout,
 * sizes it to the screen width, shows it, and then calls the matching openN. Each openN adds a
 * two-letter code to Globales.userEventsHistory and wires that layout's buttons. Buttons in help 1
 * and 2 can dismiss the dialog and construct a new ContextualHelp for another help. The new one
 * replaces the shared static dialog, which is the dialog every openN reads.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class ContextualHelp {
    private static Context ctx = null;
    private static int helpNum = 0;
    /**
     * The fields are static, so each new instance overwrites them and the latest dialog is the one
     * the openN methods find buttons in.
     */
    private static Dialog dialog = null;

    public ContextualHelp(Context context, int help_num) {
        ctx = context;
        helpNum = help_num;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Any other number sets no layout here and wires no buttons below.
        if (helpNum == 1)
            dialog.setContentView(R.layout.contextual_help1);

        if (helpNum == 2)
            dialog.setContentView(R.layout.contextual_help2);

        if (helpNum == 3)
            dialog.setContentView(R.layout.contextual_help3);

        dialog.setCancelable(true);

        // The context is cast to Activity, so any other Context type throws ClassCastException
        // here.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        // Full display width, with the height following the layout's content.
        dialog.getWindow().setLayout(display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        // The buttons are wired only after the layout is set, because findViewById looks them up
        // in the current dialog's content.
        if (helpNum == 1)
            open1(context);

        if (helpNum == 2)
            open2(context);

        if (helpNum == 3)
            open3(context);
    }

    /**
     * The Wi-Fi and Bluetooth buttons open the config activities, and the other two buttons open
     * help 3 or help 2.
     */
    public static void open1(final Context ctx) {
        //Help1
        Globales.userEventsHistory += "ga";

        Button help_add_wifi_button = (Button) dialog.findViewById(R.id.help1_add_wifi_button);
        Button help_add_bt_button = (Button) dialog.findViewById(R.id.help1_add_bt_button);
        Button help_close_button = (Button) dialog.findViewById(R.id.help1_close_button);
        Button help1_icon_reference_button = (Button) dialog.findViewById(R.id.help1_icon_reference);
        Button help1_more_help_button = (Button) dialog.findViewById(R.id.help1_more_help_button);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Inside onCancel, the dialog parameter hides the static field, so this dismisses
                // the dialog that was cancelled.
                dialog.dismiss();
            }
        });

        help1_icon_reference_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes before the constructor call because the constructor replaces the
                // static dialog with the new help.
                dialog.dismiss();
                new ContextualHelp(ctx, 3);
            }
        });

        help1_more_help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new ContextualHelp(ctx, 2);
            }
        });

        help_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        help_add_wifi_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ctx.startActivity(new Intent(ctx, WifiConfigActivity.class));
            }
        });

        help_add_bt_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ctx.startActivity(new Intent(ctx, BluetoothConfigActivity.class));
            }
        });
    }

    /**
     * Offers buttons to switch Wi-Fi or Bluetooth on, one to open help 3, and a close button.
     */
    public static void open2(final Context ctx) {
        //Help2
        Globales.userEventsHistory += "gb";

        Button help2_turn_wifion_button = (Button) dialog.findViewById(R.id.help2_turn_wifion_button);
        Button help2_turn_bton_button = (Button) dialog.findViewById(R.id.help2_turn_bton_button);
        Button help2_close_button = (Button) dialog.findViewById(R.id.help2_close_button);
        Button help2_icon_reference_button = (Button) dialog.findViewById(R.id.help2_icon_reference);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        help2_icon_reference_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new ContextualHelp(ctx, 3);
            }
        });

        help2_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        help2_turn_wifion_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Networking.turnOnWifi(ctx);
            }
        });

        help2_turn_bton_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The transport state becomes TRANSPORT_STATE_DISCONNECTED (usable but not
                // connected) only when turnOnBluetooth reports true. Otherwise the state is left
                // as it was.
                if (Globales.BT.turnOnBluetooth()) Globales.bluetoothState = Globales.TRANSPORT_STATE_DISCONNECTED;
            }
        });
    }

    /**
     * Help 3 has just a close button besides back-cancel.
     */
    public static void open3(final Context ctx) {
        //Help3
        Globales.userEventsHistory += "gc";

        Button help3_close_button = (Button) dialog.findViewById(R.id.help3_close_button);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        help3_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
