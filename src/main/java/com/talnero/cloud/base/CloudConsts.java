/*
 * Gathers shared constants: integer codes that name kinds of command events, and string keys for
 * action parameters. The class is final and its constructor private, so it is only a holder for
 * static values.
 */
package com.talnero.cloud.base;

public final class CloudConsts {
    /**
     * The codes are not contiguous: 11 and 15 through 20 have no constant here, so a lookup table
     * indexed by code would have holes.
     */
    public static final int COMMAND_EVENT_NONE = 0;
    public static final int COMMAND_EVENT_ACTIVITY = 1;
    public static final int COMMAND_EVENT_BROADCAST = 2;
    public static final int COMMAND_EVENT_SERVICE = 3;
    public static final int COMMAND_EVENT_DOWNLOAD_APP = 4;
    public static final int COMMAND_EVENT_OPEN_MARKET = 5;
    public static final int COMMAND_EVENT_OPEN_BROWSER = 6;
    public static final int COMMAND_EVENT_OPEN_INNER_BROWSER = 7;
    public static final int COMMAND_EVENT_START_INNER_FUNCTION = 8;
    public static final int COMMAND_EVENT_SOCIAL_SHARE = 9;
    public static final int COMMAND_EVENT_OPEN_HELP_DETAIL = 10;
    public static final int COMMAND_EVENT_OPEN_FACEBOOK = 12;
    public static final int COMMAND_EVENT_OPERATE_APP = 13;
    public static final int COMMAND_EVENT_OPEN_INNER_NEW_BROWSER = 14;
    public static final int COMMAND_EVENT_OPEN_INNER_HYBRID_BROWSER = 21;
    /**
     * These three codes sit far above the rest, leaving 22 through 93 unassigned between them and
     * the other codes.
     */
    public static final int COMMAND_EVENT_NOTIFY = 94;
    public static final int COMMAND_EVENT_MSGBOX = 95;
    public static final int COMMAND_EVENT_INSTALL = 96;
    /**
     * Every key string in this class is distinct, so any combination of these parameters can share
     * one map without one key overwriting another.
     */
    public static final String ACTION_PARAM_PACKAGE_NAME = "pkg_name";
    public static final String ACTION_PARAM_DOWNLOAD_NAME = "download_name";
    public static final String ACTION_PARAM_PORTAL = "portal";
    public static final String ACTION_PARAM_QUIT_ACTION = "quit_action";
    public static final String ACTION_PARAM_REFERRER = "referrer";
    public static final String ACTION_PARAM_START_INTENT = "start_intent";


    public static final String ACTION_PARAM_UTM_SOURCE = "utm_source";

    /**
     * These keys are plain words without a prefix, unlike the Facebook keys below.
     */
    public static final String ACTION_PARAM_SOCIAL_SHARE_TITLE = "title";
    public static final String ACTION_PARAM_SOCIAL_SHARE_MESSAGE = "msg";
    public static final String ACTION_PARAM_SOCIAL_SHARE_IMAGE = "image";
    public static final String ACTION_PARAM_SOCIAL_SHARE_WEB_PAGE = "webpage";
    public static final String ACTION_PARAM_FACEBOOK_PATH = "facebook_path";
    public static final String ACTION_PARAM_FACEBOOK_ID = "facebook_id";

    public static final String ACTION_PARAM_INNER_FUNCTION_TYPE = "inner_func_type";

    public static final String ACTION_PARAM_WEB_TITLE = "web_title";
    /**
     * Only the title key carries a web_ prefix; the URL, level and business type keys are bare
     * words.
     */
    public static final String ACTION_PARAM_WEB_URL = "url";
    public static final String ACTION_PARAM_WEB_LEVEL = "level";
    public static final String ACTION_PARAM_WEB_BUSINESS_TYPE = "business_type";
    public static final String ACTION_PARAM_FORCE_USE_GOOGLEPLAY = "force_use_gp";

    public static final String ACTION_PARAM_WEB_GP_EXIT = "gp_exit";
    public static final String ACTION_PARAM_WEB_ORIENTATION = "orientation";
    public static final String ACTION_PARAM_WEB_STYLE = "style";

    /**
     * Private, so the constants cannot be reached through an instance.
     */
    private CloudConsts() {
    }
}
