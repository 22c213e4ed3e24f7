package com.dorbenia.webcloner;

/**
 * Animation resource IDs, looked up by these field names.
 */
public final class R$anim {
  private R$anim() {}

  public static int dialog_enter = 0x7f01001c;

  public static int dialog_exit = 0x7f01001d;
}
