/*
 * fastjson model of the app configuration, marked for local caching. It holds boolean switches for
 * failure upload, pass tracking, payment upload and invite friends, a maintenance announcement
 * string, and a nested set of play statistics switches.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

@JSONType
@LocalCache
public class ApiConfiguration {

    @JSONField(name = "need_upload_failure")
    public boolean needUploadFailure;

    /**
     * 哈密通行证追踪服务是否打开
     */
    @JSONField(name = "isHamiPassTrackEnable")
    public boolean hamiPassTrackEnabled;

    @JSONField(name = "play_stat")
    public PlayStat playStat;

    @JSONField(name = "gp_pay_upload")
    public boolean gpPayUpload;

    @JSONField(name = "server_maintenance_announcement")
    public String serverMaintenanceAnnouncement;

    @JSONField(name = "show_invite_friends")
    public boolean showInviteFriends;

    @JSONType
    public static class PlayStat {

        @JSONField(name = "upload_get_sites")
        public boolean uploadGetSites;

        @JSONField(name = "upload_get_urls")
        public boolean uploadGetUrls;

        @JSONField(name = "upload_open_urls")
        public boolean uploadOpenUrls;

        @JSONField(name = "upload_sites")
        public String uploadSites;

        @Override
        public String toString() {
            return "PlayStat{" +
                    "upload_get_sites=" + uploadGetSites +
                    ", upload_get_urls=" + uploadGetUrls +
                    ", upload_open_urls=" + uploadOpenUrls +
                    ", upload_sites='" + uploadSites + '\'' +
                    '}';
        }
    }

    /**
     * Prints only need_upload_failure, the pass tracking flag and play_stat. gp_pay_upload, the
     * announcement and show_invite_friends do not appear in the output.
     */
    @Override
    public String toString() {
        return "ApiConfiguration{" +
                "need_upload_failure=" + needUploadFailure +
                ", isHamiPassTrackEnable=" + hamiPassTrackEnabled +
                ", play_stat=" + playStat +
                '}';
    }
}
