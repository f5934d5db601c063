package com.aurelhubert.niceweather.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.aurelhubert.niceweather.model.Weather;

/**
 * Fired by the alarm. It asks the 4x1 and 4x2 widgets to refresh.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Each broadcast gets its own intent: a queued broadcast may still hold the intent it was
        // sent with, so changing that intent's action would make both broadcasts 4x2 ones.
        Intent i = new Intent();
        i.setAction("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x1");
        context.sendBroadcast(i);
        i = new Intent("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x2");
        context.sendBroadcast(i);
    }

    /**
     * Renders one glyph through an off-screen TextView and returns its drawing cache. The view is
     * 100dp tall and uses 100sp text.
     */
    public static Bitmap createClimacons(Context context, int widgetWidth, Weather weather) {
        TextView view = new TextView(context);
        view.layout(0, 0, widgetWidth, (int) (100 * context.getResources().getDisplayMetrics().density));
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.otf"));
        view.setText("2");
        view.setDrawingCacheEnabled(true);

        return view.getDrawingCache();
    }

    public static Bitmap createTextViewBitmap(Context context, int widgetWidth, String text, String fontPath, int height) {
        TextView view = new TextView(context);
        // The view is 1.2 times the text height in dp. For example, height 40 at density 2.0 gives
        // a view 96 px tall.
        view.layout(0, 0, widgetWidth, (int)(height * 1.2 * context.getResources().getDisplayMetrics().density));
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, height);
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath));
        view.setText(text);
        view.setDrawingCacheEnabled(true);

        return view.getDrawingCache();
    }

    public static Bitmap buildUpdate(Context context, String time) {

        int size = (int)(110 * context.getResources().getDisplayMetrics().density);
        int fontSize = (int) (120 * context.getResources().getDisplayMetrics().density);

        // The bitmap is square, size on each side. At density 2.0 this is a 220x220 bitmap with
        // 240 px text.
        Bitmap myBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        Typeface clock = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.ttf");

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(clock);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F65857"));
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centred in the bitmap: x is the text's centre, and the baseline sits half the text's
        // height below the middle.
        myCanvas.drawText(time, size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        return myBitmap;
    }
}
