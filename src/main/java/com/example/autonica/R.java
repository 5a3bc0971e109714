package com.example.autonica;

public final class R {
   private R() {}

   public static final class color {
      public static int black = 2130903042;
      public static int purple_200 = 2130903054;
      public static int purple_500 = 2130903055;
      public static int purple_700 = 2130903056;
      public static int teal_200 = 2130903057;
      public static int teal_700 = 2130903058;
      public static int white = 2130903061;

      private color() {}
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131034202;
      public static int ic_launcher_foreground = 2131034203;
      public static int logo_001 = 2131034205;
      public static int logo_002 = 2131034206;
      public static int logo_003 = 2131034207;
      public static int logo_004 = 2131034208;
      public static int logo_005 = 2131034209;
      public static int logo_006 = 2131034210;
      public static int logo_007 = 2131034211;
      public static int logo_008 = 2131034212;
      public static int logo_009 = 2131034213;
      public static int logo_010 = 2131034214;
      public static int logo_011 = 2131034215;
      public static int logo_012 = 2131034216;
      public static int logo_013 = 2131034217;
      public static int logo_014 = 2131034218;
      public static int logo_015 = 2131034219;
      public static int logo_016 = 2131034220;
      public static int logo_017 = 2131034221;
      public static int logo_018 = 2131034222;
      public static int logo_019 = 2131034223;
      public static int logo_020 = 2131034224;
      public static int logo_021 = 2131034225;
      public static int logo_022 = 2131034226;
      public static int logo_023 = 2131034227;
      public static int logo_024 = 2131034228;
      public static int logo_025 = 2131034229;
      public static int logo_026 = 2131034230;
      public static int logo_027 = 2131034231;
      public static int logo_028 = 2131034232;
      public static int logo_029 = 2131034233;
      public static int logo_030 = 2131034234;
      public static int logo_031 = 2131034235;
      public static int logo_032 = 2131034236;
      public static int splash_empty = 2131034250;

      private drawable() {}
   }

   public static final class layout {
      public static int gallery_video_player = 2131296267;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131361792;
      public static int ic_launcher_foreground = 2131361793;
      public static int ic_launcher_round = 2131361794;

      private mipmap() {}
   }

   public static final class raw {
      public static int camera_shutter = 2131492864;

      private raw() {}
   }

   public static final class string {
      public static int app_name = 2131558401;

      private string() {}
   }

   public static final class style {
      public static int Theme_Autonica = 2131623984;
      public static int Theme_Autonica_Starting = 2131623985;

      private style() {}
   }

   public static final class xml {
      public static int backup_rules = 2131755008;
      public static int data_extraction_rules = 2131755009;
      public static int file_paths = 2131755010;
      public static int network_security_config = 2131755011;

      private xml() {}
   }
}
