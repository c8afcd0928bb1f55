package com.xiaomi.uninstallreloginsdk;

public final class R {
    private R() {
    }

    public static final class string {

        public static final int jump_market_dialog_btn_cancel;
        public static final int jump_market_dialog_btn_open;
        public static final int jump_market_dialog_message;
        public static final int jump_market_dialog_title;
        public static final int progress_notification_downloaded;
        public static final int progress_notification_downloading;
        public static final int progress_notification_name;

        private string() {
        }

        static {
            jump_market_dialog_btn_cancel = 2131820686;
            jump_market_dialog_btn_open = 2131820687;
            jump_market_dialog_message = 2131820688;
            jump_market_dialog_title = 2131820689;
            progress_notification_downloaded = 2131820774;
            progress_notification_downloading = 2131820775;
            progress_notification_name = 2131820776;
        }
    }

    public static final class style {
        
        public static final int TranslucentTheme = 2131886667;

        private style() {
        }
    }
}
