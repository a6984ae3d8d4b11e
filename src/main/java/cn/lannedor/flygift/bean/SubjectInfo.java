/*
 * Plain string record usable as a MultipleDataImpl item; it has no logic.
 */
package cn.lannedor.flygift.bean;

public class SubjectInfo implements MultipleDataImpl {
    public String id;
    public String name;
    public String img;
    public String banner;
    public String intro;
}
