/*
 * Review record usable as a MultipleDataImpl item; every field, including ids and time, is a
 * string.
 */
package cn.lannedor.flygift.bean;

public class ReviewInfo implements MultipleDataImpl {
    public String id;
    public String article_id;
    public String uid;
    public String info;
    public String add_time;
    public String status;
    public String like;
    public String uname;
    public String avatar;
}
