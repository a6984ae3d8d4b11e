package cn.lannedor.flygift.bean;

public class RecommandProduct implements MultipleDataImpl {
    public String id;
    public String uuid;
    public String title;// 主标题
    public String intro;// 副标题
    public String recommend;
    public String thumb;
    public String thumb_s;
    public String price;// 现价
    public String mprice;// 原价
    public String isnew;// 是否新品
    public String islimit;// 是否限量
    public String goods_stock;// 库存
    public String limits_num;// 限购
    public String buy_num;// 购买人数
    /**
     * An int here, while ProductDetailInfo holds likes as a string; is_like is the only boolean.
     */
    public int likes;// 点赞
    public String hits;// 浏览量
    public boolean is_like;// 是否点过赞
}
