/*
 * ActiveAndroid model for the gift_price table, with id, name, intro and price kept as strings.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "gift_price")
public class GiftPriceInfo extends Model{
	/**
	 * No unique constraint on _id, unlike the tables that replace on conflict.
	 */
	@Column(name = "_id")
	public String id;
	@Column(name = "name")
	public String name;
	@Column(name = "intro")
	public String intro;
	@Column(name = "price")
	public String price;
}
