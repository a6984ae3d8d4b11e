package cn.lannedor.flygift.bean;

/**
 * 分页查询基础类
 */
public class SingleDataInfo<T extends MultipleDataImpl> {
    public int count;// 数量
    public int nextpage;// 是否还有下一页
    /**
     * Holds a single T, not a list; T must implement MultipleDataImpl.
     */
    public T data;// 普通类型数据
}
