/*
 * Shows a dialog half the screen high that holds an emoticon atlas image and inserts the chosen
 * emoticon into an EditText. A touch listener turns the touch point into a cell column and row.
 * The click listener that fires after it crops that cell from the atlas bitmap and builds a tag
 * code. It then inserts the code and image through EmoticonHandler and closes the dialog.
 * setBitmapPosition is a separate helper that moves an ImageView inside its RelativeLayout parent
 * so that its centre sits at a given point.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class EmoticonChooser {
    /**
     * Column and row of the last touched cell, written by the touch listener and read by the click
     * listener. Both stay 0 until the first touch.
     */
    private int x;
    private int y;
    private Dialog dialog = null;
    private ImageView emoticonsAtlasImageView;

    public EmoticonChooser(final Context ctx, final EditText editor) {
        dialog = new Dialog(ctx);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.emoticons_chooser);

        emoticonsAtlasImageView = (ImageView) dialog.findViewById(R.id.emoticonsAtlasImageView);

        emoticonsAtlasImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap emoticonsBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.emoticons24x24);
                // A cell in the 24-pixel grid starts at (x*24, y*24). A touch at (80, 40) gives
                // cell (2, 1), which is cropped from (48, 24).
                Bitmap emoticonBitmapCropped = Bitmap.createBitmap(emoticonsBitmap, x * 24, y * 24, 24, 24);
                Drawable emoticonDrawable = new BitmapDrawable(ctx.getResources(), emoticonBitmapCropped);

                // The code holds the column and then the row, each passed through Lib.ceros with
                // width 2, between the emoticon start and end tags.
                String emoticonCode = Globales.EMOTICON_TAG_START + Lib.ceros(x, 2) + Lib.ceros(y, 2) + Globales.EMOTICON_TAG_END;

                EmoticonHandler mEmoticonHandler = new EmoticonHandler(editor);
                mEmoticonHandler.insert(emoticonCode, emoticonDrawable);

                dialog.dismiss();
            }
        });

        emoticonsAtlasImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                x = emoticonCoord(motionEvent.getX());
                y = emoticonCoord(motionEvent.getY());

                // Returning false leaves the touch unconsumed, so the click listener still fires
                // and uses the x and y just stored.
                return false;
            }
        });

        dialog.setCancelable(true);
        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
        // Display width and half the display height.
        dialog.getWindow().setLayout(display.getWidth(), display.getHeight()/2);
        dialog.show();
    }

    // Maps a touch coordinate to the emoticon cell index in the atlas
    private int emoticonCoord(float coord) {
        // On screen each cell is 38 units wide, and the cast truncates toward zero. For example,
        // 80 / 38 = 2.1 gives cell 2.
        float div = coord / 38.0F;
        return (int) div;
    }

    /**
     * The parent must be a RelativeLayout. The image anchors to the nearer edge, and the margin
     * places its centre at (x, y). With dx=400, imgDx=40 and x=300, the right margin is
     * 400-(20+300)=80, so the right edge is at 320 and the centre at 300.
     */
    public void setBitmapPosition(ImageView iv, int x, int y) {
        String log = "";

        RelativeLayout rl = (RelativeLayout) iv.getParent();
        int imgDx = iv.getLayoutParams().width;
        int imgDy = iv.getLayoutParams().height;
        // The parent's size is read from its last layout pass and is 0 before the first one.
        int dx = rl.getWidth();
        int dy = rl.getHeight();
        log += " XY:" + new Integer(x).toString() + "," + new Integer(y).toString();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgDx, imgDy);
        iv.setLayoutParams(lp);

        log += " imgXY:" + new Integer(imgDx).toString() + "," + new Integer(imgDy).toString();
        log += " winXY:" + new Integer(dx).toString() + "," + new Integer(dy).toString();

        if (x <= (dx / 2)) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lp.leftMargin = x - imgDx / 2;
            log += " LEFT:" + new Integer(lp.leftMargin).toString();
        }else{
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.rightMargin = dx-(imgDx/2+x);
            log += " RIGHT:" + new Integer(lp.rightMargin).toString();
        }

        if (y <= (dy / 2)) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lp.topMargin = y - imgDy / 2;
            log += " TOP:" + new Integer(lp.topMargin).toString();
        }else{
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.bottomMargin = dy-(imgDy/2+y);
            log += " BOTTOM:" + new Integer(lp.bottomMargin).toString();
        }

        // The params are set again after the rules and margins change so the new placement is
        // applied.
        iv.setLayoutParams(lp);
    }
}
