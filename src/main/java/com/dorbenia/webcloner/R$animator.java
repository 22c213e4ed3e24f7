package com.dorbenia.webcloner;

/**
 * Animator resource IDs, looked up by these field names.
 */
public final class R$animator {
  private R$animator() {}

  public static int anim_check_draw = 0x7f020000;
}
