/*
 * Saves a path string, a mid string and integer width and height as rows of the ActiveAndroid
 * table timeline_img.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "timeline_img")
public class TimeLineImg extends Model {
    @Column(name = "mid")
    public String mid;
    @Column(name = "path")
    public String path;
    @Column(name = "width")
    public int width;
    @Column(name = "height")
    public int height;

}
