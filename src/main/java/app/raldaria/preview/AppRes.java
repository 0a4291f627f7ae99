/*
 * Holds integer resource identifiers for colors, drawables, view ids, layouts, launcher mipmaps,
 * strings, a style and XML resources, so other code can name packaged resources by field instead
 * of by raw number. Each resource kind sits in its own nested class, and nothing here runs or
 * keeps state beyond these static values. The fields are not final, so they are not compile-time
 * constants: callers read them at runtime, and they cannot serve as switch case labels.
 */
package app.raldaria.preview;

/**
 * The private constructor blocks instantiation; the class only scopes the nested groups, so a
 * reference reads as AppRes.drawable.zt_logo.
 */
public final class AppRes {  private AppRes(){}

    /**
     * Each nested class repeats the private-constructor pattern, so the groups are namespaces only
     * and are never created.
     */
    public static final class color {  private color(){}
        /**
         * Every value in this group starts with 0x7f06, and every other group likewise shares its
         * own leading bits, so a value from one group never equals a value from another.
         */
        public static int sc_ground = 0x7f06005d;
        public static int zt_ground = 0x7f06006a;
    }

    /**
     * Entries ascend in declaration order but are not contiguous: title_top3 is 0x7f0800ae and
     * v_heaven is 0x7f0800b1, skipping two values. Always look an identifier up by field and never
     * compute it from a neighbour.
     */
    public static final class drawable {  private drawable(){}
        public static int ic_mono = 0x7f08007b;
        public static int ic_stat = 0x7f08007f;
        public static int page_clans = 0x7f08008d;
        public static int page_copy = 0x7f08008e;
        public static int page_journal = 0x7f08008f;
        public static int page_launch = 0x7f080090;
        public static int page_leaderboard = 0x7f080091;
        public static int page_terminal = 0x7f080092;
        public static int page_trenches = 0x7f080093;
        public static int page_trending = 0x7f080094;
        public static int pc_calendar = 0x7f080095;
        public static int pc_clans = 0x7f080096;
        public static int pc_follows = 0x7f080097;
        public static int pc_heatmap = 0x7f080098;
        public static int pc_launch = 0x7f080099;
        public static int pc_leaderboard = 0x7f08009a;
        public static int pc_pulse = 0x7f08009b;
        public static int pc_replay = 0x7f08009c;
        public static int pc_sky = 0x7f08009d;
        public static int pc_store = 0x7f08009e;
        public static int pc_tracked = 0x7f08009f;
        public static int pc_trending = 0x7f0800a0;
        public static int pc_xmonitor = 0x7f0800a1;
        public static int pc_xray = 0x7f0800a2;
        /**
         * The same simple name can exist in two groups with different values: sc_journal here is
         * 0x7f0800a3, while string.sc_journal is 0x7f0e0048. The enclosing class decides which one
         * a reference gets.
         */
        public static int sc_journal = 0x7f0800a3;
        public static int sc_saved = 0x7f0800a4;
        public static int sc_search = 0x7f0800a5;
        public static int sc_wallet = 0x7f0800a6;
        public static int splash_z = 0x7f0800a7;
        public static int title_creator = 0x7f0800a8;
        public static int title_famous = 0x7f0800a9;
        public static int title_founder = 0x7f0800aa;
        public static int title_owner = 0x7f0800ab;
        public static int title_top1 = 0x7f0800ac;
        public static int title_top2 = 0x7f0800ad;
        public static int title_top3 = 0x7f0800ae;
        public static int v_heaven = 0x7f0800b1;
        public static int v_launchlab = 0x7f0800b2;
        public static int v_meteora = 0x7f0800b3;
        public static int v_meteoradbc = 0x7f0800b4;
        public static int v_orca = 0x7f0800b5;
        public static int v_pumpfun = 0x7f0800b6;
        public static int v_pumpswap = 0x7f0800b7;
        public static int v_raydium = 0x7f0800b8;
        public static int widget_bg = 0x7f0800b9;
        public static int zt_btn_green = 0x7f0800ba;
        public static int zt_btn_purple = 0x7f0800bb;
        public static int zt_btn_red = 0x7f0800bc;
        public static int zt_logo = 0x7f0800bd;
        public static int zt_panel = 0x7f0800be;
        public static int zt_panel_red = 0x7f0800bf;
        public static int zt_pill = 0x7f0800c0;
        public static int zt_pill_red = 0x7f0800c1;
        public static int zt_z = 0x7f0800c2;
    }

    /**
     * View identifiers are used to find child views inside the layouts listed below. zt_pill also
     * appears in drawable with a different number, so a wrongly qualified reference still compiles
     * but points at another resource.
     */
    public static final class id {  private id(){}
        public static int c_at = 0x7f09004b;
        public static int c_move = 0x7f09004c;
        public static int c_price = 0x7f09004d;
        public static int c_root = 0x7f09004e;
        public static int c_sym = 0x7f09004f;
        /**
         * The gap from c_sym at 0x7f09004f to hero_bob at 0x7f09006a is another case where
         * declaration order says nothing about how far apart the values are.
         */
        public static int hero_bob = 0x7f09006a;
        public static int island_host = 0x7f090074;
        public static int money_fade = 0x7f09007d;
        public static int money_fade_hook = 0x7f09007e;
        public static int w_at = 0x7f0900cc;
        public static int w_bal = 0x7f0900cd;
        public static int w_mode = 0x7f0900ce;
        public static int w_none = 0x7f0900cf;
        public static int w_p1 = 0x7f0900d0;
        public static int w_p2 = 0x7f0900d1;
        public static int w_p3 = 0x7f0900d2;
        public static int w_r1 = 0x7f0900d3;
        public static int w_r2 = 0x7f0900d4;
        public static int w_r3 = 0x7f0900d5;
        public static int w_root = 0x7f0900d6;
        public static int w_s1 = 0x7f0900d7;
        public static int w_s2 = 0x7f0900d8;
        public static int w_s3 = 0x7f0900d9;
        public static int w_v1 = 0x7f0900da;
        public static int w_v2 = 0x7f0900db;
        public static int w_v3 = 0x7f0900dc;
        public static int zt_b1 = 0x7f0900e0;
        public static int zt_b2 = 0x7f0900e1;
        public static int zt_b3 = 0x7f0900e2;
        public static int zt_brand = 0x7f0900e3;
        public static int zt_chart = 0x7f0900e4;
        public static int zt_head = 0x7f0900e5;
        public static int zt_hero = 0x7f0900e6;
        public static int zt_icon = 0x7f0900e7;
        public static int zt_k1 = 0x7f0900e8;
        public static int zt_k2 = 0x7f0900e9;
        public static int zt_k3 = 0x7f0900ea;
        public static int zt_kind = 0x7f0900eb;
        public static int zt_note = 0x7f0900ec;
        public static int zt_pill = 0x7f0900ed;
        public static int zt_root = 0x7f0900ee;
        public static int zt_stats = 0x7f0900ef;
        public static int zt_t1 = 0x7f0900f0;
        public static int zt_t2 = 0x7f0900f1;
        public static int zt_v1 = 0x7f0900f2;
        public static int zt_v2 = 0x7f0900f3;
        public static int zt_v3 = 0x7f0900f4;
        public static int zt_when = 0x7f0900f5;
    }

    /**
     * Four layout identifiers are declared, and the view ids above are meant to resolve only
     * inside whichever of these layouts is inflated.
     */
    public static final class layout {  private layout(){}
        public static int widget = 0x7f0c002c;
        public static int widget_coin = 0x7f0c002d;
        public static int zt_g_big = 0x7f0c002e;
        public static int zt_g_small = 0x7f0c002f;
    }

    /**
     * Both mipmap entries fall at the start of their range, 0x7f0d0000 and 0x7f0d0001.
     */
    public static final class mipmap {  private mipmap(){}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_maskable = 0x7f0d0001;
    }

    public static final class string {  private string(){}
        public static int coin_widget_about = 0x7f0e0025;
        public static int sc_journal = 0x7f0e0048;
        public static int sc_saved = 0x7f0e0049;
        public static int sc_search = 0x7f0e004a;
        public static int sc_wallet = 0x7f0e004b;
        public static int widget_about = 0x7f0e004e;
    }

    /**
     * Raldaria is the only style identifier, and it is the only field in the file whose name starts
     * with a capital letter.
     */
    public static final class style {  private style(){}
        public static int Raldaria = 0x7f0f015f;
    }

    /**
     * The XML resource identifiers begin at 0x7f110001 rather than at the start of their range.
     */
    public static final class xml {  private xml(){}
        public static int shortcuts = 0x7f110001;
        public static int widget_coin_info = 0x7f110002;
        public static int widget_info = 0x7f110003;
    }
}
