/*
 * ActiveAndroid model for the areaInfo table; each row keeps an id, a name, a level and an upid,
 * all as strings.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "areaInfo")
public class AreaInfo extends Model {
	@Column(name = "_id")
	public String id;
	@Column(name = "name")
	public String name;
	@Column(name = "lev")
	public String level;
	@Column(name = "upid")
	public String upid;
}
