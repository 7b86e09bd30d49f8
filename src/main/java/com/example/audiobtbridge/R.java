package com.example.audiobtbridge;

public final class R {
    private R() {}

    public static final class string {
        public static int label_control_pc = 0x7f030000;
        public static int label_trackpad = 0x7f030007;
        public static int label_send_pc = 0x7f030006;
        public static int label_copy_pc = 0x7f030001;
        public static int label_open_pc = 0x7f030003;
        public static int label_notif_pc = 0x7f030002;
        public static int label_scanner = 0x7f030005;
        public static int label_presentation = 0x7f030004;
        public static int liame_control_desc = 0x7f030008;

        private string() {}
    }

    public static final class drawable {
        public static int ic_stat_liame = 0x7f010000;
        public static int liame_logo = 0x7f010002;
        public static int liame_symbol = 0x7f010003;
        public static int ic_stop = 0x7f010001;

        public static int ni_wifi = 0x7f01005a;
        public static int ni_cast = 0x7f01000b;
        public static int ni_upload = 0x7f010054;
        public static int ni_download = 0x7f010016;
        public static int ni_folder = 0x7f01001a;
        public static int ni_home = 0x7f010021;
        public static int ni_play = 0x7f010034;
        public static int ni_prev = 0x7f010039;
        public static int ni_next = 0x7f01002f;
        public static int ni_pause = 0x7f010032;
        public static int ni_back10 = 0x7f010006;
        public static int ni_fwd10 = 0x7f01001b;
        public static int ni_back5 = 0x7f010007;
        public static int ni_fwd5 = 0x7f01001c;
        public static int ni_shuffle = 0x7f010046;
        public static int ni_repeat = 0x7f01003c;
        public static int ni_repeat1 = 0x7f01003d;
        public static int ni_mouse = 0x7f01002c;
        public static int ni_grip = 0x7f010020;
        public static int ni_scroll = 0x7f010043;
        public static int ni_send = 0x7f010044;
        public static int ni_text = 0x7f01004f;
        public static int ni_scan = 0x7f010041;
        public static int ni_laser = 0x7f010024;
        public static int ni_timer = 0x7f010050;
        public static int ni_edit = 0x7f010017;
        public static int ni_screenshot = 0x7f010042;
        public static int ni_torch = 0x7f010051;
        public static int ni_barcode = 0x7f010008;
        public static int ni_keyboard = 0x7f010023;
        public static int ni_chevron = 0x7f01000d;
        public static int ni_check = 0x7f01000c;
        public static int ni_open = 0x7f010030;
        public static int ni_monitoroff = 0x7f01002a;
        public static int ni_alttab = 0x7f010005;
        public static int ni_cut = 0x7f010011;
        public static int ni_copy = 0x7f010010;
        public static int ni_paste = 0x7f010031;
        public static int ni_present = 0x7f010038;
        public static int ni_cam = 0x7f01000a;
        public static int ni_bell = 0x7f010009;
        public static int ni_sliders = 0x7f010048;
        public static int ni_stream = 0x7f01004a;
        public static int ni_photos = 0x7f010033;
        public static int ni_layers = 0x7f010025;
        public static int ni_desktop = 0x7f010013;
        public static int ni_mic = 0x7f010028;
        public static int ni_micoff = 0x7f010029;
        public static int ni_record = 0x7f01003b;
        public static int ni_restart = 0x7f01003f;
        public static int ni_deck = 0x7f010012;
        public static int ni_voldown = 0x7f010056;
        public static int ni_volume = 0x7f010057;
        public static int ni_volup = 0x7f010058;
        public static int ni_playpause = 0x7f010035;
        public static int ni_power = 0x7f010037;
        public static int ni_sun = 0x7f01004b;
        public static int ni_close = 0x7f01000f;
        public static int ni_gear = 0x7f01001e;
        public static int ni_info = 0x7f010022;
        public static int ni_save = 0x7f010040;
        public static int ni_link = 0x7f010026;
        public static int ni_plus = 0x7f010036;
        public static int ni_usb = 0x7f010055;
        public static int ni_wave = 0x7f010059;
        public static int ni_file = 0x7f010019;
        public static int ni_terminal = 0x7f01004e;
        public static int ni_clip = 0x7f01000e;
        public static int ni_tasks = 0x7f01004d;
        public static int ni_speaker = 0x7f010049;
        public static int ni_music = 0x7f01002d;
        public static int ni_game = 0x7f01001d;
        public static int ni_sequence = 0x7f010045;
        public static int ni_moon = 0x7f01002b;
        public static int ni_sunlow = 0x7f01004c;
        public static int ni_dot = 0x7f010014;
        public static int ni_undo = 0x7f010052;
        public static int ni_up = 0x7f010053;
        public static int ni_down = 0x7f010015;
        public static int ni_mute = 0x7f01002e;
        public static int ni_repeaton = 0x7f01003e;
        public static int ni_shuffleon = 0x7f010047;
        public static int ni_lock = 0x7f010027;
        public static int ni_globe = 0x7f01001f;
        public static int ni_pulse = 0x7f01003a;
        public static int ni_expand = 0x7f010018;
        public static int ni_air = 0x7f010004;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_monochrome = 0x7f020003;
        public static int ic_launcher_round = 0x7f020004;

        private mipmap() {}
    }

    public static final class xml {
        public static int liame_control = 0x7f040000;
        public static int locales_config = 0x7f040001;

        private xml() {}
    }
}
