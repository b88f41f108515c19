package com.belsavo.server;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;
    public static int accent_soft = 0x7f05001c;
    public static int bg = 0x7f050023;
    public static int bg_elevated = 0x7f050024;
    public static int bg_hero = 0x7f050025;
    public static int danger = 0x7f050034;
    public static int danger_soft = 0x7f050035;
    public static int ic_launcher_background = 0x7f050066;
    public static int line = 0x7f050067;
    public static int on_accent = 0x7f0502f8;
    public static int signal = 0x7f050307;
    public static int signal_soft = 0x7f050308;
    public static int text_dim = 0x7f05030f;
    public static int text_primary = 0x7f050310;
    public static int text_secondary = 0x7f050311;

    private color() {}
  }

  public static final class drawable {
    public static int bg_chip_idle = 0x7f070079;
    public static int bg_chip_playing = 0x7f07007a;
    public static int bg_chip_running = 0x7f07007b;
    public static int bg_hero = 0x7f07007c;
    public static int bg_list_item = 0x7f07007d;
    public static int bg_section = 0x7f07007e;
    public static int bg_url_block = 0x7f07007f;
    public static int dot_idle = 0x7f07008d;
    public static int dot_running = 0x7f07008e;
    public static int ic_launcher = 0x7f070099;
    public static int ic_stat_server = 0x7f0700a2;

    private drawable() {}
  }

  public static final class id {
    public static int authHint = 0x7f080054;
    public static int brandTagline = 0x7f080066;
    public static int btnAddDir = 0x7f080067;
    public static int btnAddPath = 0x7f080068;
    public static int btnBattery = 0x7f080069;
    public static int btnCopyUrl = 0x7f08006a;
    public static int btnPerm = 0x7f08006b;
    public static int btnRefreshIp = 0x7f08006c;
    public static int btnSavePwd = 0x7f08006d;
    public static int btnStart = 0x7f08006e;
    public static int btnStop = 0x7f08006f;
    public static int btnSubToken = 0x7f080070;
    public static int clientCount = 0x7f080083;
    public static int clientHint = 0x7f080084;
    public static int clientIp = 0x7f080085;
    public static int clientList = 0x7f080086;
    public static int clientMeta = 0x7f080087;
    public static int clientPath = 0x7f080088;
    public static int clientState = 0x7f080089;
    public static int dirDelete = 0x7f0800ad;
    public static int dirHint = 0x7f0800ae;
    public static int dirId = 0x7f0800af;
    public static int dirList = 0x7f0800b0;
    public static int dirPath = 0x7f0800b1;
    public static int listenBox = 0x7f08010d;
    public static int passwordInput = 0x7f080176;
    public static int passwordLayout = 0x7f080177;
    public static int statusChip = 0x7f0801c6;
    public static int statusDot = 0x7f0801c7;
    public static int statusText = 0x7f0801c8;
    public static int subHint = 0x7f0801cb;
    public static int title = 0x7f0801ee;
    public static int topScroll = 0x7f0801f4;
    public static int urlText = 0x7f080205;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int item_client = 0x7f0b002f;
    public static int item_dir = 0x7f0b0030;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int brand_tagline = 0x7f0e0024;
    public static int channel_name = 0x7f0e002c;
    public static int copy_url = 0x7f0e0031;
    public static int listen_label = 0x7f0e003a;
    public static int notification_text = 0x7f0e009f;
    public static int notification_title = 0x7f0e00a0;
    public static int refresh_ip = 0x7f0e00a6;
    public static int section_clients = 0x7f0e00ab;
    public static int section_source = 0x7f0e00ac;
    public static int section_system = 0x7f0e00ad;
    public static int start = 0x7f0e00b0;
    public static int status_idle = 0x7f0e00b2;
    public static int status_running = 0x7f0e00b3;
    public static int status_starting = 0x7f0e00b4;
    public static int stop = 0x7f0e00b5;
    public static int url_copied = 0x7f0e00b6;

    private string() {}
  }

  public static final class style {
    public static int Text_BelsaVo_Brand = 0x7f0f0193;
    public static int Text_BelsaVo_Caption = 0x7f0f0194;
    public static int Text_BelsaVo_Section = 0x7f0f0195;
    public static int Theme_BelsaVoServer = 0x7f0f0224;
    public static int Widget_BelsaVo_Button = 0x7f0f0333;
    public static int Widget_BelsaVo_Button_Secondary = 0x7f0f0334;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    private xml() {}
  }
}
