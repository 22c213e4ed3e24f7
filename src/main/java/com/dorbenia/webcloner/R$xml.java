package com.dorbenia.webcloner;

/**
 * XML resource IDs, looked up by these names.
 */
public final class R$xml {
  private R$xml() {}

  public static int file_paths = 0x7f120000;
}
