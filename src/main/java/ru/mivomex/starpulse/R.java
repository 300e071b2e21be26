package ru.mivomex.starpulse;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int night = 2130771968;
  }

  public static final class drawable {
    private drawable() {}

    public static int pulse = 2130837504;
    public static int pulse_monochrome = 2130837505;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int constellation = 2130903040;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2130968576;
  }

  public static final class style {
    private style() {}
    public static int StarPulse = 2131034112;
  }

  public static final class xml {
    private xml() {}
    public static int backup = 2131099648;
    public static int extraction = 2131099649;
    public static int network = 2131099650;
  }
}
