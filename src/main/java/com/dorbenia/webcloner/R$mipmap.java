package com.dorbenia.webcloner;

/**
 * Mipmap resource IDs, used for the launcher icon.
 */
public final class R$mipmap {
  private R$mipmap() {}

  public static int ic_launcher = 0x7f0d0000;
}
