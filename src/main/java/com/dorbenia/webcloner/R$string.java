package com.dorbenia.webcloner;

/**
 * String resource IDs, resolved to text through getString. The fields are not final, so they
 * cannot serve as switch case labels or annotation values. Each value must match the packaged
 * string table; editing a number here without rebuilding resources resolves the wrong text or
 * throws at lookup.
 */
public final class R$string {
  private R$string() {}

  public static int ai_base_hint = 0x7f0f001b;

  public static int ai_key_hint = 0x7f0f001c;

  public static int ai_model_hint = 0x7f0f001d;

  public static int ai_need_config = 0x7f0f001e;

  public static int ai_saved = 0x7f0f001f;

  public static int app_name = 0x7f0f0021;

  /**
   * The auth_ strings are status and button text for the activation gate.
   */
  public static int auth_activate_ok = 0x7f0f0023;

  public static int auth_activate_wrong = 0x7f0f0024;

  public static int auth_activating = 0x7f0f0025;

  public static int auth_active_prefix = 0x7f0f0026;

  public static int auth_back_to_trial = 0x7f0f0027;

  public static int auth_btn_activate = 0x7f0f0028;

  public static int auth_connect_failed = 0x7f0f0029;

  public static int auth_connect_failed_hint = 0x7f0f002a;

  public static int auth_connecting = 0x7f0f002b;

  public static int auth_early_hint = 0x7f0f002c;

  public static int auth_expired = 0x7f0f002d;

  public static int auth_get_code = 0x7f0f002e;

  public static int auth_input_hint = 0x7f0f002f;

  public static int auth_invalid_code = 0x7f0f0030;

  public static int auth_retry = 0x7f0f0031;

  public static int auth_title = 0x7f0f0032;

  /**
   * auth_trial_prefix and auth_trial_suffix are separate entries, each looked up on its own.
   */
  public static int auth_trial_prefix = 0x7f0f0033;

  public static int auth_trial_suffix = 0x7f0f0034;

  public static int btn_again = 0x7f0f003b;

  public static int btn_ai_config = 0x7f0f003c;

  public static int btn_open_folder = 0x7f0f003d;

  public static int btn_scan = 0x7f0f003e;

  public static int btn_share = 0x7f0f003f;

  public static int btn_start = 0x7f0f0040;

  public static int channel_name = 0x7f0f0048;

  public static int clone_done_notify = 0x7f0f004d;

  public static int deselect_all = 0x7f0f004e;

  public static int dlg_ai_save = 0x7f0f004f;

  public static int dlg_ai_title = 0x7f0f0050;

  public static int empty_name = 0x7f0f0051;

  public static int hint_cookie = 0x7f0f0058;

  public static int hint_url = 0x7f0f0059;

  public static int invalid_url = 0x7f0f005b;

  public static int mode_ai = 0x7f0f0083;

  public static int mode_local = 0x7f0f0084;

  public static int mode_normal = 0x7f0f0085;

  public static int mode_title = 0x7f0f0086;

  public static int no_resource = 0x7f0f00c5;

  public static int notif_title = 0x7f0f00c6;

  public static int saved_to = 0x7f0f00cc;

  public static int scanning = 0x7f0f00cd;

  public static int scanning_render = 0x7f0f00ce;

  public static int select_all = 0x7f0f00d3;

  public static int subtitle_done = 0x7f0f00d7;

  public static int subtitle_input = 0x7f0f00d8;

  public static int subtitle_resources = 0x7f0f00d9;

  /**
   * The tamper_ and update_ strings feed their matching gate views.
   */
  public static int tamper_desc = 0x7f0f00da;

  public static int tamper_title = 0x7f0f00db;

  public static int title_done = 0x7f0f00dc;

  public static int title_input = 0x7f0f00dd;

  public static int title_progress = 0x7f0f00de;

  public static int title_resources = 0x7f0f00df;

  public static int update_btn = 0x7f0f00e0;

  public static int update_tip = 0x7f0f00e1;

  public static int update_title = 0x7f0f00e2;
}
