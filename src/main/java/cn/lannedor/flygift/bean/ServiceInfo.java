/*
 * Plain holder of five contact strings, with no logic.
 */
package cn.lannedor.flygift.bean;

public class ServiceInfo {
    public String weixin;
    public String qqcode;
    public String hotline;
    public String name;
    public String customer_service;
}
