package com.mireto.app;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f050002;
    public static int icon_bg = 0x7f050017;

    private color() {}
  }

  public static final class drawable {
    public static int chat_bokeh = 0x7f070008;
    public static int chat_doodle = 0x7f070009;
    public static int chat_dunes = 0x7f07000a;
    public static int chat_geo = 0x7f07000b;
    public static int chat_mountains = 0x7f07000c;
    public static int chat_night = 0x7f07000d;
    public static int chat_sand = 0x7f07000e;
    public static int chat_sea = 0x7f07000f;
    public static int ic_icon360 = 0x7f07007c;
    public static int ic_launcher = 0x7f07007d;
    public static int ic_logo = 0x7f07007e;

    private drawable() {}
  }

  public static final class raw {
    public static int mz_adhan = 0x7f0d0001;
    public static int mz_bells = 0x7f0d0002;
    public static int mz_breeze = 0x7f0d0003;
    public static int mz_calm = 0x7f0d0004;
    public static int mz_chime = 0x7f0d0005;
    public static int mz_classic = 0x7f0d0006;
    public static int mz_darbuka = 0x7f0d0007;
    public static int mz_digital = 0x7f0d0008;
    public static int mz_harp = 0x7f0d0009;
    public static int mz_marimba = 0x7f0d000a;
    public static int mz_oasis = 0x7f0d000b;
    public static int mz_oud = 0x7f0d000c;
    public static int mz_pulse = 0x7f0d000d;
    public static int mz_retro = 0x7f0d000e;
    public static int mz_sunrise = 0x7f0d000f;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e0001;
    public static int gcm_defaultSenderId = 0x7f0e0057;
    public static int google_api_key = 0x7f0e0058;
    public static int google_app_id = 0x7f0e0059;
    public static int google_crash_reporting_api_key = 0x7f0e005a;
    public static int google_storage_bucket = 0x7f0e005b;
    public static int project_id = 0x7f0e00a2;

    private string() {}
  }

  public static final class style {
    public static int Theme_Mireto = 0x7f0f002f;

    private style() {}
  }

  public static final class xml {
    public static int files = 0x7f110000;
    public static int network = 0x7f110001;

    private xml() {}
  }
}
