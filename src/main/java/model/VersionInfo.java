/*
 * Gson holder whose data field reads the nested UpdatePayload object.
 */
package model;

import com.google.gson.annotations.SerializedName;

import update.UpdatePayload;

/**
 * Reply of api/version.
 */
public final class VersionInfo {
    @SerializedName("data")
    public UpdatePayload data;
}
