/*
 * Republishes the app's generated R resource ids under nested classes named after the resource
 * types, each field copying the R id of the same name. A nested class assigns its fields only when
 * it is first initialized, on the first read of one of its fields. Every class has a private
 * constructor and serves purely as a namespace.
 */
package com.galvivo;

/**
 * Field names must match R names exactly: renaming or deleting a resource removes the R field and
 * stops this class compiling until the matching line changes too.
 */
public final class AppResources {
    private AppResources() { }

    public static final class color {
        /**
         * The fields are static but not final, so javac does not treat them as compile-time
         * constants. They cannot be switch case labels or annotation values, and any code in the
         * package can reassign them, after which they no longer match R.
         */
        public static int ic_launcher_background = R.color.ic_launcher_background;

        private color() { }
    }

    /**
     * Reading, say, drawable.launch_brand initializes only this nested class, assigning all of its
     * fields in declaration order. The color, mipmap and other classes stay uninitialized until
     * something reads them.
     */
    public static final class drawable {
        /**
         * The first six drawables have no src_assets_ prefix. The rest are ordered alphabetically
         * by the group segment after that prefix.
         */
        public static int ic_stat_simul_mic = R.drawable.ic_stat_simul_mic;
        public static int launch_brand = R.drawable.launch_brand;
        public static int launch_screen = R.drawable.launch_screen;
        public static int launch_splash_icon = R.drawable.launch_splash_icon;
        public static int meeting_overlay_microphone = R.drawable.meeting_overlay_microphone;
        public static int rn_edit_text_material = R.drawable.rn_edit_text_material;
        /**
         * From here on each name is src_assets_ plus a group segment, such as canaryfigma, flags
         * or icons, plus the item name.
         */
        public static int src_assets_brand_launchbrand = R.drawable.src_assets_brand_launchbrand;
        /**
         * The canaryfigma group has 35 entries.
         */
        public static int src_assets_canaryfigma_conversation = R.drawable.src_assets_canaryfigma_conversation;
        public static int src_assets_canaryfigma_edit = R.drawable.src_assets_canaryfigma_edit;
        public static int src_assets_canaryfigma_finish = R.drawable.src_assets_canaryfigma_finish;
        public static int src_assets_canaryfigma_homelanguagechevron = R.drawable.src_assets_canaryfigma_homelanguagechevron;
        public static int src_assets_canaryfigma_homelanguagedirection = R.drawable.src_assets_canaryfigma_homelanguagedirection;
        public static int src_assets_canaryfigma_homesettings = R.drawable.src_assets_canaryfigma_homesettings;
        public static int src_assets_canaryfigma_languagedirection = R.drawable.src_assets_canaryfigma_languagedirection;
        public static int src_assets_canaryfigma_listen = R.drawable.src_assets_canaryfigma_listen;
        public static int src_assets_canaryfigma_loginmountain = R.drawable.src_assets_canaryfigma_loginmountain;
        public static int src_assets_canaryfigma_meeting = R.drawable.src_assets_canaryfigma_meeting;
        public static int src_assets_canaryfigma_meetingcreate = R.drawable.src_assets_canaryfigma_meetingcreate;
        public static int src_assets_canaryfigma_meetingjoin = R.drawable.src_assets_canaryfigma_meetingjoin;
        public static int src_assets_canaryfigma_meetingmembers = R.drawable.src_assets_canaryfigma_meetingmembers;
        public static int src_assets_canaryfigma_meetingmicrophone = R.drawable.src_assets_canaryfigma_meetingmicrophone;
        public static int src_assets_canaryfigma_meetingsettings = R.drawable.src_assets_canaryfigma_meetingsettings;
        public static int src_assets_canaryfigma_meetingspeaker = R.drawable.src_assets_canaryfigma_meetingspeaker;
        public static int src_assets_canaryfigma_membersarrow = R.drawable.src_assets_canaryfigma_membersarrow;
        public static int src_assets_canaryfigma_memberscheck = R.drawable.src_assets_canaryfigma_memberscheck;
        public static int src_assets_canaryfigma_memberschevron = R.drawable.src_assets_canaryfigma_memberschevron;
        public static int src_assets_canaryfigma_membersclose = R.drawable.src_assets_canaryfigma_membersclose;
        public static int src_assets_canaryfigma_memberscopy = R.drawable.src_assets_canaryfigma_memberscopy;
        public static int src_assets_canaryfigma_membersdivider = R.drawable.src_assets_canaryfigma_membersdivider;
        public static int src_assets_canaryfigma_membersmicrophone = R.drawable.src_assets_canaryfigma_membersmicrophone;
        public static int src_assets_canaryfigma_membersspeaker = R.drawable.src_assets_canaryfigma_membersspeaker;
        public static int src_assets_canaryfigma_mic = R.drawable.src_assets_canaryfigma_mic;
        public static int src_assets_canaryfigma_pause = R.drawable.src_assets_canaryfigma_pause;
        public static int src_assets_canaryfigma_plus = R.drawable.src_assets_canaryfigma_plus;
        public static int src_assets_canaryfigma_quickstart = R.drawable.src_assets_canaryfigma_quickstart;
        public static int src_assets_canaryfigma_sessionrotate = R.drawable.src_assets_canaryfigma_sessionrotate;
        public static int src_assets_canaryfigma_settingsrowarrow = R.drawable.src_assets_canaryfigma_settingsrowarrow;
        public static int src_assets_canaryfigma_share = R.drawable.src_assets_canaryfigma_share;
        public static int src_assets_canaryfigma_shareclose = R.drawable.src_assets_canaryfigma_shareclose;
        public static int src_assets_canaryfigma_sharemore = R.drawable.src_assets_canaryfigma_sharemore;
        public static int src_assets_canaryfigma_speakeroff = R.drawable.src_assets_canaryfigma_speakeroff;
        public static int src_assets_canaryfigma_translate = R.drawable.src_assets_canaryfigma_translate;
        /**
         * Four speak drawables share one conversation prefix: back, check, chevron and mic.
         */
        public static int src_assets_conversation20261106_speakback = R.drawable.src_assets_conversation20261106_speakback;
        public static int src_assets_conversation20261106_speakcheck = R.drawable.src_assets_conversation20261106_speakcheck;
        public static int src_assets_conversation20261106_speakchevron = R.drawable.src_assets_conversation20261106_speakchevron;
        public static int src_assets_conversation20261106_speakmic = R.drawable.src_assets_conversation20261106_speakmic;
        /**
         * The flags group has 18 entries, each named flag plus a two-letter suffix, in
         * alphabetical order of that suffix.
         */
        public static int src_assets_flags_flagar = R.drawable.src_assets_flags_flagar;
        public static int src_assets_flags_flagde = R.drawable.src_assets_flags_flagde;
        public static int src_assets_flags_flagen = R.drawable.src_assets_flags_flagen;
        public static int src_assets_flags_flages = R.drawable.src_assets_flags_flages;
        public static int src_assets_flags_flagfr = R.drawable.src_assets_flags_flagfr;
        public static int src_assets_flags_flagid = R.drawable.src_assets_flags_flagid;
        public static int src_assets_flags_flagit = R.drawable.src_assets_flags_flagit;
        public static int src_assets_flags_flagja = R.drawable.src_assets_flags_flagja;
        public static int src_assets_flags_flagko = R.drawable.src_assets_flags_flagko;
        public static int src_assets_flags_flagms = R.drawable.src_assets_flags_flagms;
        public static int src_assets_flags_flagpt = R.drawable.src_assets_flags_flagpt;
        public static int src_assets_flags_flagru = R.drawable.src_assets_flags_flagru;
        public static int src_assets_flags_flagsw = R.drawable.src_assets_flags_flagsw;
        public static int src_assets_flags_flagth = R.drawable.src_assets_flags_flagth;
        public static int src_assets_flags_flagtr = R.drawable.src_assets_flags_flagtr;
        public static int src_assets_flags_flagur = R.drawable.src_assets_flags_flagur;
        public static int src_assets_flags_flagvi = R.drawable.src_assets_flags_flagvi;
        public static int src_assets_flags_flagzh = R.drawable.src_assets_flags_flagzh;
        /**
         * The icons group has 31 entries, running through to vuilabslogo.
         */
        public static int src_assets_icons_check = R.drawable.src_assets_icons_check;
        public static int src_assets_icons_checkboxoff = R.drawable.src_assets_icons_checkboxoff;
        public static int src_assets_icons_checkboxon = R.drawable.src_assets_icons_checkboxon;
        public static int src_assets_icons_chevron = R.drawable.src_assets_icons_chevron;
        public static int src_assets_icons_chevrondown = R.drawable.src_assets_icons_chevrondown;
        public static int src_assets_icons_chevronleft = R.drawable.src_assets_icons_chevronleft;
        public static int src_assets_icons_chevronright = R.drawable.src_assets_icons_chevronright;
        public static int src_assets_icons_close = R.drawable.src_assets_icons_close;
        public static int src_assets_icons_download = R.drawable.src_assets_icons_download;
        public static int src_assets_icons_homescan = R.drawable.src_assets_icons_homescan;
        public static int src_assets_icons_info = R.drawable.src_assets_icons_info;
        public static int src_assets_icons_languagedirection = R.drawable.src_assets_icons_languagedirection;
        public static int src_assets_icons_menu = R.drawable.src_assets_icons_menu;
        public static int src_assets_icons_microphonedark = R.drawable.src_assets_icons_microphonedark;
        public static int src_assets_icons_microphonelight = R.drawable.src_assets_icons_microphonelight;
        public static int src_assets_icons_modeduo = R.drawable.src_assets_icons_modeduo;
        public static int src_assets_icons_modemicactive = R.drawable.src_assets_icons_modemicactive;
        public static int src_assets_icons_play = R.drawable.src_assets_icons_play;
        public static int src_assets_icons_rotatecw = R.drawable.src_assets_icons_rotatecw;
        public static int src_assets_icons_speakerwave0 = R.drawable.src_assets_icons_speakerwave0;
        public static int src_assets_icons_speakerwave1 = R.drawable.src_assets_icons_speakerwave1;
        public static int src_assets_icons_speakerwave2 = R.drawable.src_assets_icons_speakerwave2;
        public static int src_assets_icons_swap = R.drawable.src_assets_icons_swap;
        public static int src_assets_icons_taphand = R.drawable.src_assets_icons_taphand;
        public static int src_assets_icons_thumbdownfill = R.drawable.src_assets_icons_thumbdownfill;
        public static int src_assets_icons_thumbdownoutline = R.drawable.src_assets_icons_thumbdownoutline;
        public static int src_assets_icons_thumbupfill = R.drawable.src_assets_icons_thumbupfill;
        public static int src_assets_icons_thumbupoutline = R.drawable.src_assets_icons_thumbupoutline;
        public static int src_assets_icons_volume = R.drawable.src_assets_icons_volume;
        public static int src_assets_icons_volumeactive = R.drawable.src_assets_icons_volumeactive;
        public static int src_assets_icons_vuilabslogo = R.drawable.src_assets_icons_vuilabslogo;
        /**
         * The last two entries sit under the images segment and directly under src_assets.
         */
        public static int src_assets_images_supportwechatqr = R.drawable.src_assets_images_supportwechatqr;
        public static int src_assets_mountainbackground = R.drawable.src_assets_mountainbackground;

        /**
         * The private constructor blocks instantiation; the same pattern repeats in every nested
         * class.
         */
        private drawable() { }
    }

    public static final class integer {
        /**
         * This is only the resource id. The port number itself must be fetched through
         * Resources.getInteger with this id.
         */
        public static int react_native_dev_server_port = R.integer.react_native_dev_server_port;

        private integer() { }
    }

    /**
     * Three launcher icon ids: plain, foreground and round.
     */
    public static final class mipmap {
        public static int ic_launcher = R.mipmap.ic_launcher;
        public static int ic_launcher_foreground = R.mipmap.ic_launcher_foreground;
        public static int ic_launcher_round = R.mipmap.ic_launcher_round;

        private mipmap() { }
    }

    public static final class raw {
        /**
         * The raw class exposes a single id, keep.
         */
        public static int keep = R.raw.keep;

        private raw() { }
    }

    public static final class string {
        public static int app_name = R.string.app_name;
        /**
         * Like integer, these hold ids; Resources.getString turns one into its text, for example
         * the dev server IP.
         */
        public static int react_native_dev_server_ip = R.string.react_native_dev_server_ip;

        private string() { }
    }

    public static final class style {
        /**
         * Three theme ids. An activity applies one by passing the id, for example to setTheme.
         */
        public static int AppTheme = R.style.AppTheme;
        public static int LaunchTheme = R.style.LaunchTheme;
        public static int QRScanTheme = R.style.QRScanTheme;

        private style() { }
    }

    public static final class xml {
        /**
         * Ids of two XML resources, readable through Resources.getXml using these values.
         */
        public static int apk_updater_paths = R.xml.apk_updater_paths;
        public static int avatar_paths = R.xml.avatar_paths;

        private xml() { }
    }
}
