package com.ipaulpro.afilechoosertdc;

public final class R {
    public static final class bool {
        public static final int use_activity = 0x7f050000;
        public static final int use_provider = 0x7f050001;
    }
    public static final class style {
        public static final int fileChooserName = 0x7f0c000e;
    }
    public static final class dimen {
        public static final int list_item_padding = 0x7f070019;
        public static final int list_padding = 0x7f07001a;
    }
    public static final class xml {
        public static final int mimetypes = 0x7f040000;
    }
    public static final class drawable {
        public static final int ic_chooser = 0x7f020029;
        public static final int ic_file = 0x7f02002a;
        public static final int ic_folder = 0x7f02002b;
        public static final int ic_provider = 0x7f02002e;
    }
    public static final class layout {
        public static final int file = 0x7f030006;
    }
    public static final class string {
        public static final int choose_file = 0x7f0b0013;
        public static final int empty_directory = 0x7f0b0024;
        public static final int error_selecting_file = 0x7f0b0029;
        public static final int internal_storage = 0x7f0b007f;
        public static final int storage_removed = 0x7f0b009b;
    }
}
