/*
 * Shared constants: notification channel and notification ids, request codes, the preferences file
 * name, preference keys, and integer codes for plan type, cycle, unit, profile and view types. The
 * preference keys name values already stored on devices, so renaming one makes saved values
 * unreadable. PlanMigrator reads the SP_PLAN_* keys and the preferences file, and App registers
 * the channel ids.
 */
package draletro.neodata;

import java.util.Arrays;
import java.util.List;

public class Constants {


    //First time opening either to ask for permissions or configuration
    public static final int WELCOME_PERMISSION = 0;
    public static final int WELCOME_CONFIG = 1;

    //Plan types
    public static final int PLAN_TYPE_POSTPAID = 0;
    public static final int PLAN_TYPE_PREPAID = 1;

    public static final int PROFILE_SINGLE_PLAN_ID = 86;
    public static final int PROFILE_DUAL_MAIN_PLAN_ID = 86;
    public static final int PROFILE_DUAL_SEC_PLAN_ID = 87;
    /**
     * Evaluates to "sp_my_sh_pr_86". Changing PROFILE_SINGLE_PLAN_ID also renames the preferences
     * file, and data written to the old file is no longer read.
     */
    public static final String SHAREDPREFERENCES_FILE = "sp_my_sh_pr_" + PROFILE_SINGLE_PLAN_ID;
    /**
     * A channel id is the system's key for a channel. A new value therefore yields a separate
     * channel rather than renaming the existing one.
     */
    public static final String PERSISTENT_CHANNEL_ID = "ch_id_pe";
    public static final String DUAL_PERSISTENT_CHANNEL_ID = "ch_id_pe_du";
    public static final String LIMIT_ALARMS_CHANNEL_ID = "ch_id_lim";
    public static final String QUALITY_CHANNEL_ID = "ch_id_qu";
    public static final String FLOAT_CHANNEL_ID = "ch_id_flt";
    public static final String PERCENTAGE_CHANNEL_ID = "ch_id_prcn";
    /**
     * Package names checked by default. Arrays.asList returns a fixed-size list, so add or remove
     * on it throws UnsupportedOperationException; copy it before changing it.
     */
    public static final List<String> DEFAULT_CHECKED_APPS =
            Arrays.asList("com.whatsapp","com.twitter.android","com.instagram.android","com.facebook.katana",
                    "com.facebook.lite","com.snapchat.android","com.facebook.orca",
                    "com.spotify.music","com.google.android.youtube","com.android.chrome",
                    "com.nianticlabs.pokemongo","tv.periscope.android");
    /**
     * Empty, and fixed-size for the same reason as the list above.
     */
    public static final List<String> DEFAULT_UNLIMITED_APPS =
            Arrays.asList();
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 86;
    public static final int REQUEST_CODE_USAGE_ACCESS = 85;
    public static final int REQUEST_CODE_SETTINGS = 86;
    public static final int DUAL_USAGE_NOTIFICATION_ID = 85;
    public static final int USAGE_NOTIFICATION_ID = 86;
    public static final int FLOAT_NOTIFICATION_ID = 87;
    public static final int PERCENTAGE_NOTIFICATION_ID = 90;


    public static final String SP_FIRST_TIME_INSTALLED = "sp_fst_tm_ins";
    public static final String FLOAT_INDICATOR_ACTIVE = "sp_fnactive";
    public static final String FLOAT_INDICATOR_FIRST_TIME = "sp_fifirst";
    public static final String FLOAT_INDICATOR_APPS_LIST = "sp_fialist";
    public static final String SP_SHOW_USAGE_NOTIFICATION = "sp_us_not";
    public static final String SP_JOB_INTERVAL = "sp_job_intr";

    //Plan Variables
    public static final int SP_PLAN_NOT_INITIALIZED = -1;
    public static final int SP_PLAN_DEFAULT_CYCLE_DURATION = 0;
    public static final String SP_PLAN_UNLIMITED_DATA = "sp_pl_unl_da";
    public static final String SP_PLAN_DATA_AMOUNT = "sp_pl_da_am";
    public static final String SP_PLAN_RAW_DATA = "sp_pl_raw_da";
    public static final String SP_PLAN_DATA_UNIT = "sp_pl_da_un";
    public static final String SP_PLAN_TYPE= "sp_pl_ty";
    public static final String SP_PLAN_CYCLE_TYPE = "sp_pl_cy";
    /**
     * SP_PLAN_PROFILE_TYPE doubles as the migration marker: PlanMigrator converts legacy keys only
     * while it is absent, then stores PROFILE_TYPE_SINGLE under it.
     */
    public static final String SP_PLAN_PROFILE_TYPE = "sp_pl_pr_ty";
    public static final String SP_PLAN_MAIN = "sp_pl_0";
    public static final String SP_PLAN_SEC = "sp_pl_1";
    /**
     * Key under which PlanMigrator stores the Gson-serialized single plan.
     */
    public static final String SP_PLAN_SINGLE = "sp_pl_sg";




    public static final String SP_PLAN_CYCLE_DURATION = "sp_pl_cy_du";
    public static final String SP_PLAN_START_DATE = "sp_pl_st_da";
    public static final String SP_PLAN_END_DATE = "sp_pl_en_da";
    public static final String SP_PLAN_BILL_DATE = "sp_pl_bi_da";

    public static final String SP_PLAN_HOTSPOT_SET = "sp_pl_hs_st";
    public static final String SP_PLAN_HOTSPOT_LIMIT = "sp_pl_hs_lm";
    public static final String SP_PLAN_HOTSPOT_LIMIT_UNIT = "sp_pl_hs_un";

    public static final String FREE_APPS = "sp_free_apps";

    public static final String SP_LAST_PERCENTAGE_KEY = "sp_lst_prc";

    public static final int PERCENTAGE_70_CHECKPOINT = 70;
    public static final int PERCENTAGE_80_CHECKPOINT = 80;
    public static final int PERCENTAGE_90_CHECKPOINT = 90;
    public static final int PERCENTAGE_100_CHECKPOINT = 100;


    public static final String SP_CONFIG_COMPLETE = "sp_cfg_cpt";


    /**
     * Unit codes stored as ints; PlanMigrator falls back to 0, which is UNIT_MB, when no legacy
     * unit exists.
     */
    public static final int UNIT_MB = 0;
    public static final int UNIT_GB = 1;
    /**
     * PlanMigrator defaults the cycle to PLAN_CYCLE_MONTHLY (0).
     */
    public static final int PLAN_CYCLE_MONTHLY = 0;
    public static final int PLAN_CYCLE_WEEKLY = 1;
    public static final int PLAN_CYCLE_DAILY = 2;
    public static final int PLAN_CYCLE_CUSTOM = 3;
    public static final int UNLIMITED_DATA = -1;
    public static final int CHART_VIEW_TYPE = 0;
    public static final int APP_VIEW_TYPE = 1;
    public static final int APP_TIME_VIEW_TYPE = 1;
    public static final int GROUP_VIEW_TYPE = 2;
    public static final int CHART_PAGER_TYPE = 3;


    //RATE US STATE
    public static final int RATE_US_STATE_NEVER_ASKED = 0;
    public static final int RATE_US_STATE_ASK_LATER = 1;
    public static final int RATE_US_STATE_RATED = 2;

    //RATE US SP
    public static final String SP_RATE_STATE = "sp_rt_stt";
    public static final String SP_RATE_LATER_TIMESTAMP = "sp_rt_ltr_tsp";


    public static final String SP_LAST_UPDATE_CODE = "sp_lst_vc";
    public static final String TOOL_NOTIFICATION_ACTIVE = "sp_tool_not_act";
    public static final String TOOL_NOTIFICATION_DARK_MODE = "sp_tool_not_dm";

    public static final String SP_DUAL_SIM_INACTIVE_10 = "sp_dl_sm_in10";
    public static final String SP_COUNTRY_ISO = "sp_cou_iso";
    /**
     * PROFILE_TYPE_SINGLE is the value written under SP_PLAN_PROFILE_TYPE after migration.
     */
    public static final int PROFILE_TYPE_SINGLE = 0;
    public static final int PROFILE_TYPE_DUAL = 1;
    public static final int DUAL_PLAN_MAIN = 0;
    public static final int DUAL_PLAN_SEC = 1;

}
