package cn.lannedor.flygift.bean;

/**
 * 主要用于支持多个子不同子类的list
 */
public interface MultipleDataImpl {
}
