/*
 * Plain holder pairing an album name with an item count and a data string.
 */
package cn.lannedor.flygift.bean;

public class AblumnItem {
	public String ablumnName = null;
	public int count = 0;
	public String data = null;
}
