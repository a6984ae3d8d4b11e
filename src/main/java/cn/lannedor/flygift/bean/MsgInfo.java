/*
 * Message record for MultipleDataImpl lists, holding type, content, message and add time.
 */
package cn.lannedor.flygift.bean;

public class MsgInfo implements MultipleDataImpl {
    public String add_time;
    public String messageType;
    public String content;
    public String id;
    public String message;
}
