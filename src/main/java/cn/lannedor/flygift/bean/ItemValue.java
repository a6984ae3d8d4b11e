/*
 * Selectable option pairing an id with a value string.
 */
package cn.lannedor.flygift.bean;

/**
 * 选择项
 */
public class ItemValue{
    public String id;
    public String value;

    public ItemValue() {
    }
}
