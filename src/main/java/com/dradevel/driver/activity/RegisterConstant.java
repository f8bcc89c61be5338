/*
 * Holds the logged-in driver's profile, vehicle and owner details as static strings shared across
 * screens. setValue parses Constant.login_data to fill them and also copies the id into
 * Constant.driver_id. resetValue clears them on logout.
 */
package com.dradevel.driver.activity;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class RegisterConstant {
    public static TextView title, go_next_step;
    public static String go_next = "No";
    public static TextInputLayout mobile_number_label, email_label, first_name_label, last_name_label, user_password_label;
    public static TextInputEditText mobile_number, user_password;
    /**
     * Before setValue runs, ids default to "0" and text fields to "".
     */
    public static String id="0",driver_id = "0", user_full_name = "", user_first_name = "", user_last_name = "", user_mobile_number = "", user_profile_image = "", user_pass = "";
    public static String vehicle_id = "0", vehicle_name = "", vehicle_no = "", vehicle_image = "";
    public static String owner_id = "0", owner_name = "", owner_mobile_no = "", owner_profile_image = "";

    /**
     * After a reset driver_id becomes "" rather than its initial "0", while vehicle_id and
     * owner_id return to "0". id, user_pass and go_next are left unchanged.
     */
    public static void resetValue() {
        driver_id = "";
        user_first_name = "";
        user_last_name = "";
        user_full_name = "";
        user_mobile_number = "";
        user_profile_image = "";
        vehicle_id = "0";
        vehicle_name = "";
        vehicle_no = "";
        vehicle_image = "";
        owner_id = "0";
        owner_name = "";
        owner_mobile_no = "";
        owner_profile_image = "";
    }

    /**
     * All reads share one try block. A missing key, such as an absent "owner" object, stops
     * filling at that point: earlier fields hold new values and later ones keep old ones.
     */
    public static void setValue() {
        try {
            Constant.logPrint("login_data", Constant.login_data);

            JSONObject jsonObject = new JSONObject(Constant.login_data);
            driver_id = jsonObject.getString("id");
            Constant.driver_id = jsonObject.getString("id");
            user_first_name = jsonObject.getString("f_name");
            user_last_name = jsonObject.getString("l_name");
            // First and last name joined with one space: "A" and "B" give "A B".
            user_full_name = user_first_name + " " + user_last_name;
            user_mobile_number = jsonObject.getString("mobile_no");
            user_profile_image = jsonObject.getString("profile_image");

            JSONObject vehicle_obj = jsonObject.getJSONObject("vehicle");
            vehicle_id = vehicle_obj.getString("id");
            vehicle_name = vehicle_obj.getString("name");
            vehicle_no = vehicle_obj.getString("vehicle_no");
            vehicle_image = vehicle_obj.getString("vehicle_image");

            JSONObject owner_obj = jsonObject.getJSONObject("owner");
            owner_id = owner_obj.getString("id");
            // Owner name is built the same way, from the owner's first and last names.
            owner_name = owner_obj.getString("f_name") + " " + owner_obj.getString("l_name");
            owner_mobile_no = owner_obj.getString("mobile_no");
            owner_profile_image = owner_obj.getString("profile_image");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
