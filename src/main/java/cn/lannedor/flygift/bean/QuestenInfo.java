/*
 * Plain record of nine string fields with no behavior; ids are kept as text too.
 */
package cn.lannedor.flygift.bean;

public class QuestenInfo {
    public String id;
    public String name;
    public String pid;
    public String type;
    public String spid;
    public String img;
    public String icon;
    public String banner;
    public String color;
}
