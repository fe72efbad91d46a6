/*
 * Converts between density-independent pixels and raw pixels using the display density. It also
 * styles a TextView as one of four numbered button looks by pairing a text color state list with a
 * matching background drawable.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.widget.TextView;

import tv.renvalio.android.R;

public final class ViewUtils {
  /**
   * Transforms dip to px.
   */
  public static float dip2px(Context context, float dipValue) {
    // Worked example: at density 2.0, 10 dip gives 10 * 2.0 + 0.5 = 20.5. The float is returned as
    // is, so the added 0.5 only rounds if the caller truncates it.
    float scale = context.getResources().getDisplayMetrics().density;
    return dipValue * scale + 0.5f;
  }

  /**
   * Transforms px to dip.
   */
  public static int px2dip(Context context, float pxValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds positive values to the nearest whole number: 31 px at
    // density 2.0 gives 15.5 + 0.5 = 16.
    return (int) (pxValue / scale + 0.5f);
  }

  /**
   * Renders text view color.
   *
   * @param context Context object.
   * @param textView TextView object.
   * @param viewColor View color: 0 blue, 1 grey, 2 red, 3 white.
   */
  public static void renderTextViewColor(Context context, TextView textView, int viewColor) {
    Resources resource = context.getResources();
    ColorStateList colorStateList = null;

    // A code outside 0 to 3 matches no case, so colorStateList stays null and neither the text
    // color nor the background changes.
    switch (viewColor) {
      case 0:
        colorStateList = resource.getColorStateList(R.color.btn_text_blue);
        break;
      case 3:
        colorStateList = resource.getColorStateList(R.color.btn_text_white);
        break;
      case 1:
        colorStateList = resource.getColorStateList(R.color.btn_text_grey);
        break;
      case 2:
        colorStateList = resource.getColorStateList(R.color.btn_text_red);
        break;
    }

    if (colorStateList != null) {
      textView.setTextColor(colorStateList);
    }

    switch (viewColor) {
      case 0:
        textView.setBackgroundResource(R.drawable.btn_blue_background);
        break;
      case 3:
        textView.setBackgroundResource(R.drawable.btn_white_background);
        break;
      case 1:
        textView.setBackgroundResource(R.drawable.btn_grey_background);
        break;
      case 2:
        textView.setBackgroundResource(R.drawable.btn_red_background);
        break;
    }
  }


}
