/*
 * One page of MultipleDataImpl items with a nextpage value and a count.
 */
package cn.lannedor.flygift.bean;

import java.util.ArrayList;

public class MultipleDataInfo<T extends MultipleDataImpl> {
    public ArrayList<T> data;
    public int nextpage;
    public int count;
}
