package com.dorbenia.webcloner;

/**
 * View IDs for findViewById. Each value must match the ID packaged with the layouts. Changing a
 * number here alone makes lookups return null or the wrong view.
 */
public final class R$id {
  private R$id() {}

  public static int appTitle = 0x7f080050;

  /**
   * The auth-prefixed IDs share one gate; keep them consistent with that layout.
   */
  public static int authBtnActivate = 0x7f080054;

  public static int authBtnBackTrial = 0x7f080055;

  public static int authBtnGetCode = 0x7f080056;

  public static int authBtnRetry = 0x7f080057;

  public static int authCodeEdit = 0x7f080058;

  public static int authCodeLayout = 0x7f080059;

  public static int authGate = 0x7f08005a;

  public static int authGateScroll = 0x7f08005b;

  public static int authProgress = 0x7f08005c;

  public static int authStatus = 0x7f08005d;

  public static int btnAgain = 0x7f08006d;

  public static int btnAiConfig = 0x7f08006e;

  public static int btnAll = 0x7f08006f;

  public static int btnCancel = 0x7f080070;

  public static int btnNone = 0x7f080071;

  public static int btnSave = 0x7f080072;

  public static int btnScan = 0x7f080073;

  public static int btnShare = 0x7f080074;

  public static int btnStart = 0x7f080075;

  public static int check = 0x7f080083;

  public static int checkIcon = 0x7f080084;

  public static int cookieEdit = 0x7f080097;

  public static int count = 0x7f08009a;

  /**
   * IDs of the AI configuration dialog's fields and buttons.
   */
  public static int dlgAiBase = 0x7f0800b5;

  public static int dlgAiCancel = 0x7f0800b6;

  public static int dlgAiKey = 0x7f0800b7;

  public static int dlgAiModel = 0x7f0800b8;

  public static int dlgAiSave = 0x7f0800b9;

  public static int itemRoot = 0x7f080102;

  public static int modeGroup = 0x7f08012d;

  public static int modeThumb = 0x7f08012e;

  /**
   * The page IDs name separate screens within one layout.
   */
  public static int pageDone = 0x7f080175;

  public static int pageInput = 0x7f080176;

  public static int pageProgress = 0x7f080177;

  public static int pageResources = 0x7f080178;

  public static int pctText = 0x7f080181;

  public static int progressDetail = 0x7f080189;

  public static int rbModeAi = 0x7f08018e;

  public static int rbModeLocal = 0x7f08018f;

  public static int rbModeNormal = 0x7f080190;

  public static int recycler = 0x7f080192;

  public static int resourcesSubtitle = 0x7f080194;

  public static int ring = 0x7f08019a;

  public static int root = 0x7f08019b;

  public static int scanHint = 0x7f0801a2;

  public static int scanProgress = 0x7f0801a3;

  public static int scanShimmer = 0x7f0801a4;

  public static int successBadge = 0x7f0801dd;

  /**
   * The tamper and update gates each have their own scroll container ID.
   */
  public static int tamperDesc = 0x7f0801ed;

  public static int tamperGate = 0x7f0801ee;

  public static int tamperGateScroll = 0x7f0801ef;

  public static int trialBadge = 0x7f080212;

  public static int updateBtn = 0x7f080218;

  public static int updateGate = 0x7f080219;

  public static int updateGateScroll = 0x7f08021a;

  public static int updateNotes = 0x7f08021b;

  public static int updateTitle = 0x7f08021c;

  public static int updateVersion = 0x7f08021d;

  public static int urlEdit = 0x7f08021e;

  public static int urlLayout = 0x7f08021f;

  public static int zipInfo = 0x7f080233;

  public static int zipName = 0x7f080234;
}
