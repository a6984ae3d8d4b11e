/*
 * ActiveAndroid model for the events table whose compareTo orders events by alert_time read as a
 * number.
 */
package cn.lannedor.flygift.bean;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "events")
public class EventInfo extends Model implements Comparable<EventInfo>{
	@Column(name = "_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String id;
	@Column(name = "eid")
	public String eid;
	@Column(name = "tid")
	public String tid;
	@Column(name = "uid")
	public String uid;
	@Column(name = "name")
	public String name;
	@Column(name = "title")
	public String title;
	@Column(name = "info")
	public String info;
	@Column(name = "alert_time",index = true)
	public String alert_time;
	public String add_time;
	public String group ;


	@Override
	public int compareTo(EventInfo eventInfo) {
		// Empty alert_time counts as 0 and sorts first, while a non-numeric value makes
		// Long.parseLong throw; e.g. "500" against "" gives Long.compare(500, 0) = 1.
		long time1 = TextUtils.isEmpty(alert_time) ? 0 : Long.parseLong(alert_time);
		long time2 = TextUtils.isEmpty(eventInfo.alert_time) ? 0 : Long.parseLong(eventInfo.alert_time);
		return Long.compare(time1, time2);
	}
}
