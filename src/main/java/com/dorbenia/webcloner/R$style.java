package com.dorbenia.webcloner;

/**
 * Style resource IDs for themes and the dialog animation.
 */
public final class R$style {
  private R$style() {}

  public static int Theme_WebClone = 0x7f100274;

  public static int Theme_WebClone_Dialog = 0x7f100275;

  public static int WebCloneDialogAnimation = 0x7f1002e8;
}
