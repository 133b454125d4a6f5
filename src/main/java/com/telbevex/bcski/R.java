package com.telbevex.bcski;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f030000;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int icon = 0x7f010000;
	}

	public static final class raw {
		private raw() {
		}

		public static final int a1510_3416 = 0x7f020000;
		public static final int a1633_0780 = 0x7f020001;
		public static final int a1738_2391 = 0x7f020002;
		public static final int ap = 0x7f020003;
		public static final int ap2 = 0x7f020004;
		public static final int ap2_android = 0x7f020005;
		public static final int ap_android = 0x7f020006;
		public static final int avalanche = 0x7f020007;
		public static final int bounce = 0x7f020008;
		public static final int click = 0x7f020009;
		public static final int cloud = 0x7f02000a;
		public static final int electrok1 = 0x7f02000b;
		public static final int electrok2 = 0x7f02000c;
		public static final int electrok3 = 0x7f02000d;
		public static final int electrok4 = 0x7f02000e;
		public static final int fab1 = 0x7f02000f;
		public static final int fab2 = 0x7f020010;
		public static final int fab3 = 0x7f020011;
		public static final int help = 0x7f020012;
		public static final int hit_tree = 0x7f020013;
		public static final int lady14 = 0x7f020014;
		public static final int lost_game = 0x7f020015;
		public static final int shadow = 0x7f020016;
		public static final int skyalps = 0x7f020017;
		public static final int skyhimalayas = 0x7f020018;
		public static final int skysierra = 0x7f020019;
		public static final int snow = 0x7f02001a;
		public static final int sphere = 0x7f02001b;
		public static final int title = 0x7f02001c;
		public static final int tree = 0x7f02001d;
		public static final int treea = 0x7f02001e;
		public static final int treeh = 0x7f02001f;
		public static final int turn = 0x7f020020;
		public static final int wind = 0x7f020021;
		public static final int won_game = 0x7f020022;
	}
}
