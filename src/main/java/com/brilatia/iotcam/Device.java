/*
 * Builds an in-memory device record from a Gson JsonObject, field by field, so that absent or
 * JSON-null keys leave each field at its default instead of failing. The constructor reads the
 * top-level keys into plain fields, turns the usersList object's values into User entries and the
 * pic value into a Picture, and the owner and firmware helpers then read those parsed fields. User
 * and Picture are inner classes, so each holds its enclosing Device. Only types are checked, so a
 * value of the wrong type can still throw from the Gson accessors.
 */
package com.brilatia.iotcam;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields are package-private and mostly strings, each defaulting to an empty string, so a missing
 * key yields "" rather than null when the record is built through the constructor.
 */
public class Device {
    String sn = "";
    String name = "";
    String timezone = "";
    String mediaServer = "";

    String uploadFileTimeSet = "";
    String captureModeSet = "";
    String eventLightingTimeSet = "";
    JsonObject eventLightingActiveTimeSet = new JsonObject();
    String lightingTimeBrightnessSet = "";
    String imageRotationSet = "";
    String motionSensitivitySet = "";
    String frequencySet = "";
    String photoBSet = "";
    String photoASet = "";
    String photoGSet = "";

    String updateTime = "";
    boolean online = false;
    String fwVersion = "";
    String alert = "";
    long record = 0;
    String level = "";
    List<User> usersList = new ArrayList<User>();
    Picture picture;

    Device(JsonObject deviceObj) {
        // Pattern used by the string fields below: when the key is present and not JSON null,
        // getAsString is used; otherwise the initializer value is kept. An object value would make
        // getAsString throw.
        sn = deviceObj.has("sn") ? (!deviceObj.get("sn").isJsonNull() ? deviceObj.get("sn").getAsString() : sn) : sn;
        name = deviceObj.has("name") ? (!deviceObj.get("name").isJsonNull() ? deviceObj.get("name").getAsString() : name) : name;
        timezone = deviceObj.has("timezone") ? (!deviceObj.get("timezone").isJsonNull() ? deviceObj.get("timezone").getAsString() : timezone) : timezone;
        mediaServer = deviceObj.has("mediaServer") ? (!deviceObj.get("mediaServer").isJsonNull() ? deviceObj.get("mediaServer").getAsString() : mediaServer) : mediaServer;

        uploadFileTimeSet = deviceObj.has("uploadFileTimeSet") ? (!deviceObj.get("uploadFileTimeSet").isJsonNull() ? deviceObj.get("uploadFileTimeSet").getAsString() : uploadFileTimeSet) : uploadFileTimeSet;
        captureModeSet = deviceObj.has("captureModeSet") ? (!deviceObj.get("captureModeSet").isJsonNull() ? deviceObj.get("captureModeSet").getAsString() : captureModeSet) : captureModeSet;
        eventLightingTimeSet = deviceObj.has("eventLightingTimeSet") ? (!deviceObj.get("eventLightingTimeSet").isJsonNull() ? deviceObj.get("eventLightingTimeSet").getAsString() : eventLightingTimeSet) : eventLightingTimeSet;
        // Unlike the string fields, any non-object value, JSON null included, is replaced by a new
        // empty object, so this field holds an object after construction.
        eventLightingActiveTimeSet = deviceObj.has("eventLightingActiveTimeSet") ? (deviceObj.get("eventLightingActiveTimeSet").isJsonObject() ? deviceObj.get("eventLightingActiveTimeSet").getAsJsonObject() : new JsonObject()) : new JsonObject();
        lightingTimeBrightnessSet = deviceObj.has("lightingTimeBrightnessSet") ? (!deviceObj.get("lightingTimeBrightnessSet").isJsonNull() ? deviceObj.get("lightingTimeBrightnessSet").getAsString() : lightingTimeBrightnessSet) : lightingTimeBrightnessSet;
        imageRotationSet = deviceObj.has("imageRotationSet") ? (!deviceObj.get("imageRotationSet").isJsonNull() ? deviceObj.get("imageRotationSet").getAsString() : imageRotationSet) : imageRotationSet;
        motionSensitivitySet = deviceObj.has("motionSensitivitySet") ? (!deviceObj.get("motionSensitivitySet").isJsonNull() ? deviceObj.get("motionSensitivitySet").getAsString() : motionSensitivitySet) : motionSensitivitySet;
        frequencySet = deviceObj.has("frequencySet") ? (!deviceObj.get("frequencySet").isJsonNull() ? deviceObj.get("frequencySet").getAsString() : frequencySet) : frequencySet;
        photoBSet = deviceObj.has("photoBSet") ? (!deviceObj.get("photoBSet").isJsonNull() ? deviceObj.get("photoBSet").getAsString() : photoBSet) : photoBSet;
        photoASet = deviceObj.has("photoASet") ? (!deviceObj.get("photoASet").isJsonNull() ? deviceObj.get("photoASet").getAsString() : photoASet) : photoASet;
        photoGSet = deviceObj.has("photoGSet") ? (!deviceObj.get("photoGSet").isJsonNull() ? deviceObj.get("photoGSet").getAsString() : photoGSet) : photoGSet;

        updateTime = deviceObj.has("updateTime") ? (!deviceObj.get("updateTime").isJsonNull() ? deviceObj.get("updateTime").getAsString() : updateTime) : updateTime;
        // True only for the exact, case-sensitive string "ON"; "on", "OFF" or any other text gives
        // false, and a missing or null key keeps false.
        online = deviceObj.has("online") ? (!deviceObj.get("online").isJsonNull() ? "ON".equals(deviceObj.get("online").getAsString()) : online) : online;
        fwVersion = deviceObj.has("fwVersion") ? (!deviceObj.get("fwVersion").isJsonNull() ? deviceObj.get("fwVersion").getAsString() : fwVersion) : fwVersion;
        alert = deviceObj.has("alert") ? (!deviceObj.get("alert").isJsonNull() ? deviceObj.get("alert").getAsString() : alert) : alert;
        // Read as a number; a numeric string such as "42" also parses, but non-numeric text throws
        // NumberFormatException out of the constructor.
        record = deviceObj.has("record") ? (!deviceObj.get("record").isJsonNull() ? deviceObj.get("record").getAsLong() : record) : record;
        level = deviceObj.has("level") ? (!deviceObj.get("level").isJsonNull() ? deviceObj.get("level").getAsString() : level) : level;
        // usersList is expected as a JSON object whose keys are dropped; only its values become
        // User entries, and any non-object shape leaves the list empty.
        JsonObject _usersList = deviceObj.has("usersList") ? (deviceObj.get("usersList").isJsonObject() ? deviceObj.get("usersList").getAsJsonObject() : new JsonObject()) : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : _usersList.entrySet()) {
            // Each value must itself be a JSON object; a string or array value makes
            // getAsJsonObject throw and aborts construction.
            usersList.add(new User(entry.getValue().getAsJsonObject()));
        }
        // Picture is always created: an object value fills year, date and fileName, a primitive
        // value becomes filePath through getAsString, and a missing or null pic passes an empty
        // object so every Picture field stays empty.
        picture = new Picture(deviceObj.has("pic") && !deviceObj.get("pic").isJsonNull() ? (deviceObj.get("pic").isJsonObject() ? deviceObj.get("pic").getAsJsonObject() : deviceObj.get("pic").getAsString()) : new JsonObject());
    }

    class User {
        String usersName = "";
        String usersAccount = "";
        String usersDevicesLevel = "";
        boolean selected = false;

        User(JsonObject userObj) {
            usersName = userObj.has("usersName") ? (!userObj.get("usersName").isJsonNull() ? userObj.get("usersName").getAsString() : usersName) : usersName;
            usersAccount = userObj.has("usersAccount") ? (!userObj.get("usersAccount").isJsonNull() ? userObj.get("usersAccount").getAsString() : usersAccount) : usersAccount;
            usersDevicesLevel = userObj.has("usersDevicesLevel") ? (!userObj.get("usersDevicesLevel").isJsonNull() ? userObj.get("usersDevicesLevel").getAsString() : usersDevicesLevel) : usersDevicesLevel;
        }

        /**
         * Case-insensitive match against "owner" on this user's own level, separate from the
         * device-wide level checked by the outer isOwner.
         */
        public boolean isOwner() {
            return "owner".equals(usersDevicesLevel.toLowerCase());
        }
    }

    class Picture {
        String year = "";
        String date = "";
        String fileName = "";
        String filePath = "";

        Picture(Object obj) {
            if (obj instanceof JsonObject) {
                JsonObject pictureObj = (JsonObject) obj;
                year = pictureObj.has("year") ? (!pictureObj.get("year").isJsonNull() ? pictureObj.get("year").getAsString() : year) : year;
                date = pictureObj.has("date") ? (!pictureObj.get("date").isJsonNull() ? pictureObj.get("date").getAsString() : date) : date;
                fileName = pictureObj.has("fileName") ? (!pictureObj.get("fileName").isJsonNull() ? pictureObj.get("fileName").getAsString() : fileName) : fileName;
            } else if (obj instanceof String) {
                filePath = (String) obj;
            }
        }
    }

    /**
     * Compares the device's level, lowercased in the default locale, with "owner"; "Owner" and
     * "OWNER" both pass.
     */
    public boolean isOwner() {
        return "owner".equals(level.toLowerCase());
    }

    /**
     * Takes the text after the last underscore and cuts it at its first dot: "X_12.3" gives
     * "12.3", then "12", and returns 12. With no underscore the whole string is used, since
     * lastIndexOf gives -1 and adding 1 makes 0. A missing dot makes substring(0, -1) throw, and
     * non-digit text fails to parse; both are caught, as is an empty version, and all of these
     * return the default 1.
     */
    public int getFwNumber() {
        int _fwNumber = 1;
        if (!TextUtils.isEmpty(fwVersion)) {
            try {
                String _fwVersion = fwVersion.substring(fwVersion.lastIndexOf("_") + 1);
                String _fwNum = _fwVersion.substring(0, _fwVersion.indexOf("."));
                _fwNumber = Integer.parseInt(_fwNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _fwNumber;
    }
}
