package com.norrazo.utils;

public class ServerInfo {
    private String host;

    private LocationLabel location;
    private String config;

    private Double ping1;
    private Double ping2;
    private Double ping3;
    private String tag;
    private Integer failCount;
    private Integer successCount;
    private Integer priority = -1;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Double getPing2() {
        return ping2;
    }

    public Double getPing3() {
        return ping3;
    }

    public Double getPing1() {
        return ping1;
    }

    public ServerInfo(String host, LocationLabel location)
    {
        this.host = host;
        this.location = location;
        failCount = 0;
        successCount = 0;
        ping1 = ping2 = ping3 = 0.0;  // no load figures: not full
    }
    public ServerInfo(String host, LocationLabel location, Double ping1, Double ping3, Double ping2, String tag) {
        this(host, location);
        failCount = -1;
        successCount = -1;

        this.ping1 = ping1;
        this.ping2 = ping2;
        this.ping3 = ping3;
        this.tag = tag;
    }

    public LocationLabel getLocation() {
        return location;
    }

    public String getHost() {
        return host;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Double getMaxPing() {
        return Math.max(Math.max(getPing1(),getPing2()), getPing3());
    }

    public String getTag() {
        return tag;
    }
}
