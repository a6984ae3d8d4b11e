/*
 * Groups gift price options, question options and question titles as three lists.
 */
package cn.lannedor.flygift.bean;

import java.util.List;

public class FlyGiftInfo {
	public List<QuestenOptions> gift_price;
	public List<QuestenOptions> questions;
	public List<QuestenInfo> titles;
}
