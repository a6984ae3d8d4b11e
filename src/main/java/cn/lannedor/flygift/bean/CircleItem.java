/*
 * Holds one content entry as three strings: type, content and product.
 */
package cn.lannedor.flygift.bean;

/**
 * 内容
 */
public class CircleItem {

    public String type;
    public String content;
    public String product;

    public CircleItem() {
    }

}
