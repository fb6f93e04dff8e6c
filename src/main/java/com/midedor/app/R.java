package com.midedor.app;

/** @noinspection all*/
public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f08005f;

    public static int ic_launcher_foreground = 0x7f080060;

    private drawable() {
    }
  }

  public static final class font {
    public static int dm_sans_bold = 0x7f090000;

    public static int dm_sans_medium = 0x7f090001;

    public static int dm_sans_regular = 0x7f090002;

    public static int dm_sans_semibold = 0x7f090003;

    public static int dm_serif_display_italic = 0x7f090004;

    public static int dm_serif_display_regular = 0x7f090005;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {
    }
  }

  public static final class style {
    public static int Theme_Midedor = 0x7f10010f;

    private style() {
    }
  }
}
