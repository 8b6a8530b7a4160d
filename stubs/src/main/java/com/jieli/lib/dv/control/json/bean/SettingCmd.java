/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. One command for the drone: a topic, an operation (GET or PUT) and its params.
 */
package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

public class SettingCmd {
    private String topic;
    private String operation;
    private Map<String, String> params;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
