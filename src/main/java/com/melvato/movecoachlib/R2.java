package com.melvato.movecoachlib;

/**
 * Final copies of the R.id values that @BindView annotations name (annotation values must be
 * constants; R's fields are not final). Each value equals its R.id.
 */
public final class R2 {
    private R2() {}

    public static final class id {
        private id() {}

        public static final int logout = 2131362598;
        public static final int privacy_policy = 2131362826;
        public static final int subscription_divider = 2131363046;
        public static final int subscription_end_date = 2131363047;
        public static final int subscription_name = 2131363048;
        public static final int subscription_settings = 2131363049;
        public static final int subscription_text = 2131363050;
        public static final int subscriptions_manage = 2131363051;
        public static final int terms_and_conditions = 2131363081;
        public static final int title = 2131363121;
        public static final int today_assignment_button = 2131363155;
        public static final int toolbar = 2131363194;
    }
}
