package com.miui.userbook;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int appicon=0x7f020000;
        public static final int title_bar_bg_light=0x7f020001;
        public static final int userbook_logo=0x7f020002;
    }
    public static final class id {
        public static final int userbook_webview=0x7f060000;
    }
    public static final class layout {
        public static final int userbook_home=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int loading_userbook=0x7f040001;
        public static final int bakc_key_toast_txt=0x7f040002;
        public static final int non_wifi_not_download_data=0x7f040003;
        public static final int cta_dialog_title=0x7f040004;
        public static final int cta_dialog_msg=0x7f040005;
        public static final int cta_dialog_button_text=0x7f040006;
        public static final int downloading_data=0x7f040007;
        public static final int downloading_error=0x7f040008;
        public static final int read_progress_format=0x7f040009;
        public static final int read_progress_title=0x7f04000a;
        public static final int total_read_progress_format=0x7f04000b;
        public static final int grid_list_title=0x7f04000c;
    }
    public static final class style {
        public static final int UserbookActivityTheme=0x7f050000;
        public static final int Widget=0x7f050001;
        public static final int Widget_ActionBar=0x7f050002;
        public static final int Widget_ActionBar_Userbook=0x7f050003;
        public static final int UserbookDetailActivityTheme=0x7f050004;
    }
}
