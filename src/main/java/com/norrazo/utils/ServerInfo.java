package com.norrazo.utils;

public class ServerInfo {
    private String host;

    private LocationLabel location;
    private String config;

    private Double cpuUsage;
    private Double rxUsage;
    private Double txUsage;
    private String ip;
    private Integer failCount;
    private Integer successCount;
    private Integer ping = -1;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public Double getRxUsage() {
        return rxUsage;
    }

    public Double getTxUsage() {
        return txUsage;
    }

    public Double getCpuUsage() {
        return cpuUsage;
    }

    public ServerInfo(String host, LocationLabel location)
    {
        this.host = host;
        this.location = location;
        failCount = 0;
        successCount = 0;
        cpuUsage = rxUsage = txUsage = 0.0;  // no load figures: not full
    }
    public ServerInfo(String host, LocationLabel location, Double cpuUsage, Double txUsage, Double rxUsage, String ip) {
        this(host, location);
        failCount = -1;
        successCount = -1;

        this.cpuUsage = cpuUsage;
        this.rxUsage = rxUsage;
        this.txUsage = txUsage;
        this.ip = ip;
    }

    public LocationLabel getLocation() {
        return location;
    }

    public String getHost() {
        return host;
    }

    public Integer getPing() {
        return ping;
    }

    public void setPing(Integer ping) {
        this.ping = ping;
    }

    public Double getMaxLoad() {
        return Math.max(Math.max(getCpuUsage(),getRxUsage()), getTxUsage());
    }

    public String getIp() {
        return ip;
    }
}
