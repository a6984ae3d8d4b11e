/*
 * A product's detail, with nested lists of images and attributes and a seller contact block; it
 * has no behavior and every value is a public field. Image, Attr, AttrInfo and Seller are inner
 * (non-static) classes, so each instance needs an enclosing ProductDetailInfo to be created with
 * new.
 */
package cn.lannedor.flygift.bean;

import java.util.ArrayList;

public class ProductDetailInfo {
    public String id;
    public String uuid;
    public String title;
    public String intro;
    public String thumb;
    public String thumb_s;
    public String recommend;
    public String site_id;
    public String isnew;
    public String goods_stock;
    public String islimit;
    public String limits_num;
    public String info;
    public String buy_num;
    public String likes;
    public String hits;
    public String brand;
    public String price;
    public String mprice;
    public boolean is_like;
    public String share_url;

    /**
     * Null until assigned; nothing in this class creates the list.
     */
    public ArrayList<Attr> attr_list;

    public ArrayList<Image> img_list;

    public Seller seller;

    /**
     * Code outside this class creates one with outer.new Image().
     */
    public class Image {
        public String url;
    }

    public class Attr {
        public String id;
        public String item_id;
        public String attr_name;
        public ArrayList<AttrInfo> attr_value;
    }

    public class AttrInfo {
        public String id;
        public String attr_id;
        public String attr_price;
        public String attr_stock;
        public String name;
        public String attr_sku;
    }

    /**
     * Package-private, so code outside cn.lannedor.flygift.bean can read the seller field but
     * cannot name its type.
     */
    class Seller {
        public String qqcode;
        public String weixin;
        public String customer_service;
        public String site_hotline;
    }
}
