package com.dorbenia.webcloner;

/**
 * Colour resource IDs. The fields are not final, so they are not compile-time constants.
 */
public final class R$color {
  private R$color() {}

  public static int accent = 0x7f050019;

  public static int accent_variant = 0x7f05001c;

  public static int black = 0x7f050023;

  public static int chip_bg = 0x7f050032;

  public static int chip_bg_dark = 0x7f050033;

  public static int divider = 0x7f05005e;

  public static int divider_dark = 0x7f05005f;

  public static int ic_launcher_background = 0x7f050066;

  public static int segment_track = 0x7f050305;

  public static int white = 0x7f05030e;
}
