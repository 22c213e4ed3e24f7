package com.dorbenia.webcloner;

/**
 * Layout resource IDs, passed to inflation by these names.
 */
public final class R$layout {
  private R$layout() {}

  public static int activity_main = 0x7f0b001c;

  public static int dialog_ai_config = 0x7f0b002d;

  public static int item_resource = 0x7f0b0030;
}
