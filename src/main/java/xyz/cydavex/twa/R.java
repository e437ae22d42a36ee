package xyz.cydavex.twa;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notification_icon = 0x7f06001c;
    public static int launch_splash = 0x7f060020;
    public static int shortcut_legacy_background = 0x7f06002e;
    public static int splash = 0x7f06002f;
    private drawable() {}
  }

  public static final class xml {
    public static int filepaths = 0x7f0f0000;
    public static int shortcuts = 0x7f0f0002;
    private xml() {}
  }

  public static final class string {
    public static int assetStatements = 0x7f0c0003;
    public static int google_web_client_id = 0x7f0c0021;
    private string() {}
  }

  public static final class raw {
    public static int web_app_manifest = 0x7f0b0000;
    private raw() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f040013;
    public static int mz_launch_bg = 0x7f040014;
    public static int shortcut_background = 0x7f040017;
    private color() {}
  }

  public static final class style {
    public static int Theme_CydaVex_Launch = 0x7f0d0006;
    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_foreground = 0x7f0a0001;
    public static int ic_maskable = 0x7f0a0002;
    private mipmap() {}
  }
}
