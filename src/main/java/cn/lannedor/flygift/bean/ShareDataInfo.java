/*
 * Stores four share strings in the ActiveAndroid table share_data_info. Column names differ from
 * field names, so queries must use title, img, url and intro.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "share_data_info")
public class ShareDataInfo extends Model{
    @Column(name = "title")
    public String sharetitle;//分享标题
    @Column(name = "img")
    public String shareimg;//分享图片
    @Column(name = "url")
    public String shareurl;//分享网址
    @Column(name = "intro")
    public String shareintro;//分享摘要

}
