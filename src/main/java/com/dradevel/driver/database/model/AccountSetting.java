/*
 * Holds the key names for account settings as static strings, one per setting, each equal to its
 * own field name.
 */
package com.dradevel.driver.database.model;

public class AccountSetting {
    public static String as_id = "as_id";
    public static String as_admin_id = "as_admin_id";
    public static String as_offline_status = "as_offline_status";
    public static String as_working_hour = "as_working_hour";
    public static String as_punchout_hour = "as_punchout_hour";
    public static String as_timeout_alluser_status = "as_timeout_alluser_status";
    public static String as_punchout_status = "as_punchout_status";
    public static String as_timeout_status = "as_timeout_status";
    public static String as_punchout_time = "as_punchout_time";
    /**
     * Unlike the other keys, this one has no as_ prefix.
     */
    public static String time_zone = "time_zone";
}
