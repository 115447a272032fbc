/*
 * Stand-in for the aggregator host's role data, as the game hands it over.
 */
package com.mellerel.common.bean;

public class GameInfor {
    private String role_type;
    private String money;
    private String role_id;
    private String role_name;
    private String role_level;
    private String service_id;
    private String service_name;
    private String vip;

    public String getRole_type() { return role_type; }
    public void setRole_type(String role_type) { this.role_type = role_type; }
    public String getMoney() { return money; }
    public void setMoney(String money) { this.money = money; }
    public String getRole_id() { return role_id; }
    public void setRole_id(String role_id) { this.role_id = role_id; }
    public String getRole_name() { return role_name; }
    public void setRole_name(String role_name) { this.role_name = role_name; }
    public String getRole_level() { return role_level; }
    public void setRole_level(String role_level) { this.role_level = role_level; }
    public String getService_id() { return service_id; }
    public void setService_id(String service_id) { this.service_id = service_id; }
    public String getService_name() { return service_name; }
    public void setService_name(String service_name) { this.service_name = service_name; }
    public String getVip() { return vip; }
    public void setVip(String vip) { this.vip = vip; }
}
