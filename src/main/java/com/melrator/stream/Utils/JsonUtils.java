/*
 * Serializes objects to JSON strings, either generically through a fresh Gson instance or, for a
 * password change, as an object with currentPassword and newPassword keys.
 */
package com.melrator.stream.Utils;

import com.google.gson.Gson;
import com.melrator.stream.Model.NewPassword;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    public static String toJson(Object object)
    {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public static String toPasswordJson(NewPassword newPassword)
    {
        JSONObject jsonObj = new JSONObject();
        String jsonStr = "";

        try
        {
            jsonObj.put("currentPassword", newPassword.getCurrentPassword());
            jsonObj.put("newPassword", newPassword.getNewPassword());

            jsonStr = jsonObj.toString();
        }
        catch (JSONException e)
        {
            // On a JSONException the error is printed and jsonStr keeps its initial value.
            e.printStackTrace();
        }

        return jsonStr;
    }
}
