package com.mia.english;

public final class R {
  private R() {
  }

  public static final class color {
    public static int card = 0x7f020004;
    public static int cream_bottom = 0x7f020005;
    public static int cream_top = 0x7f020006;
    public static int gold = 0x7f020007;
    public static int gold_deep = 0x7f020008;
    public static int gold_light = 0x7f020009;
    public static int ic_launcher_background = 0x7f02000a;
    public static int ink = 0x7f02000b;
    public static int ink2 = 0x7f02000c;
    public static int ink3 = 0x7f02000d;
    public static int ink4 = 0x7f02000e;
    public static int line = 0x7f02000f;

    private color() {
    }
  }

  public static final class drawable {
    public static int mia_companion_48 = 0x7f040007;
    public static int mia_encourage = 0x7f040008;
    public static int mia_half = 0x7f040009;
    public static int mia_happy = 0x7f04000a;
    public static int mia_neutral = 0x7f04000b;
    public static int mia_talking = 0x7f04000c;
    public static int mia_thinking = 0x7f04000d;
    public static int mia_wide = 0x7f04000e;
    public static int sprite_96_simple = 0x7f04001c;
    public static int sprite_atlas_happy = 0x7f04001d;
    public static int sprite_atlas_idle = 0x7f04001e;
    public static int sprite_atlas_talking = 0x7f04001f;
    public static int sprite_atlas_thinking = 0x7f040020;
    public static int sprite_poster_celebrate = 0x7f040021;
    public static int sprite_poster_remind = 0x7f040022;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_foreground = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_go_login = 0x7f090000;
    public static int action_go_register = 0x7f090001;
    public static int action_login = 0x7f090002;
    public static int action_register = 0x7f090003;
    public static int action_send_code = 0x7f090004;
    public static int action_sms_login = 0x7f090005;
    public static int app_name = 0x7f090007;
    public static int app_slogan = 0x7f090008;
    public static int code_hint = 0x7f090012;
    public static int invite_code_hint = 0x7f090018;
    public static int login_subtitle = 0x7f090019;
    public static int login_title = 0x7f09001a;
    public static int menu_kgraph = 0x7f090054;
    public static int menu_membership = 0x7f090055;
    public static int menu_ocr = 0x7f090056;
    public static int menu_pronounce = 0x7f090057;
    public static int menu_title = 0x7f090058;
    public static int menu_voice = 0x7f090059;
    public static int name_hint = 0x7f09005a;
    public static int nav_correction = 0x7f09005b;
    public static int nav_errorbook = 0x7f09005c;
    public static int nav_home = 0x7f09005d;
    public static int nav_profile = 0x7f09005e;
    public static int nav_shadow = 0x7f09005f;
    public static int password_hint = 0x7f090062;
    public static int phone_hint = 0x7f090063;
    public static int register_title = 0x7f090066;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_MiaEnglish = 0x7f0a000a;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;

    private xml() {
    }
  }
}
