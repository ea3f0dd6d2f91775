/*
 * Holds a status string and a nested data object with points, a waiting-task count and a sign-in
 * flag, each bound by fastjson from the JSON key named in its JSONField.
 */
package com.bravovio.point.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class TasksInfoResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public TasksData data;


    @JSONType
    public static class TasksData {

        @JSONField(name = "points")
        public int points;

        @JSONField(name = "tasks_wait_completed")
        public int tasksWaitCompleted;

        @JSONField(name = "sign_in_status")
        public boolean signInStatus;
    }
}
