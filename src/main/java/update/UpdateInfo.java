/*
 * Gson holder for the version string, the force flag and the download link; force reads as 0 when
 * the reply omits it.
 */
package update;

import com.google.gson.annotations.SerializedName;

/**
 * The latest app version; force 1 makes the update mandatory.
 */
public final class UpdateInfo {
    @SerializedName("version")
    public String version;
    @SerializedName("force")
    public int force;
    @SerializedName("download_link")
    public String downloadLink;
}
