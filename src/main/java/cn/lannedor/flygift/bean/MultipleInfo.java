/*
 * Generic page of items with nextpage and a count that defaults to 0.
 */
package cn.lannedor.flygift.bean;

import java.util.List;

public class MultipleInfo<T> {
	public List<T> data;
	/** 是否有下一页，页数 */
	public int nextpage;
    public int count = 0;
}
