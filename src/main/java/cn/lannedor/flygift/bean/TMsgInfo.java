/*
 * Groups a list of messages with a list of lastview rows; both lists are null until assigned.
 */
package cn.lannedor.flygift.bean;

import java.util.List;

/**
 * 查询云私聊消息
 */
public class TMsgInfo {
    public List<HistoryMsg> msgs;
    public List<TLastViewInfo> lastview;
}
