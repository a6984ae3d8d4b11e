/*
 * Holds a push message as title and description text, a numeric type and a nested content block,
 * with no logic.
 */
package cn.lannedor.flygift.bean;

public class PushInfo {
    public String description;
    public String title;
    public MsgContent content;
    public int messageType;

    public class MsgContent{
        public String status;
        public String uuid;
        public String id;
    }
}
