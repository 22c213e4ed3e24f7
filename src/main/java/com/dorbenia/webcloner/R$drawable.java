package com.dorbenia.webcloner;

/**
 * Drawable resource IDs. The fields are not final, so code reads them at run time and cannot use
 * them as switch case labels.
 */
public final class R$drawable {
  private R$drawable() {}

  public static int bg_dialog_card = 0x7f070079;

  public static int bg_logo = 0x7f07007a;

  public static int bg_segment_cell = 0x7f07007b;

  public static int bg_segment_thumb = 0x7f07007c;

  public static int bg_segment_track = 0x7f07007d;

  public static int bg_success = 0x7f07007e;

  public static int bg_trial_badge = 0x7f07007f;

  public static int ic_check = 0x7f070094;

  public static int ic_check_animated = 0x7f070095;

  public static int ic_launcher_foreground = 0x7f070099;

  public static int ic_logo = 0x7f07009a;

  public static int ic_stat = 0x7f0700a3;

  public static int vd_check = 0x7f0700f0;
}
