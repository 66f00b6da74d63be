/*
 * Server reply about whether the running app version needs an update. Jackson fills the private
 * fields directly because field visibility is ANY, and the getters only read them.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 服务器对当前版本的更新答复
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileAppUpdateInfo {

    public enum MobileVersionState {
        /**
         * Read from JSON by constant name.
         */
        NEWEST, SUPPORT, MUST_UPDATE
    }

    private MobileVersionState versionState;

    private String releaseNote;

    private String newestVersion;

    private String downloadUrl;

    public MobileVersionState getVersionState() {
        return versionState;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
