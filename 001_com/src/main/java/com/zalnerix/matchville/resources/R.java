package com.zalnerix.matchville.resources;

public final class R {

	public static final class string {
		public static final int google_app_id = 2131296363;
		public static final int facebook_app_id = 2131296360;
		public static final int fb_login_protocol_scheme = 2131296361;
		public static final int google_api_key = 2131296362;
	}

	public static final class xml {
		public static final int network_security_config = 2131165184;
	}


	public static final class raw {
		public static final int push_sound_1 = 2131230720;
	}

	public static final class id {
		public static final int background = 2131689798;
		public static final int icon = 2131689721;
		public static final int title = 2131689488;
		public static final int message = 2131689799;
	}

	public static final class layout {
		public static final int pz_notification = 2130968641;
	}

	public static final class drawable {
		public static final int pz_notification_bg = 2130837686;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131427495;
		public static final int AppTheme = 2131427496;
	}
}
