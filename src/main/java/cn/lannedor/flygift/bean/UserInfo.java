/*
 * Profile of the logged-in user, persisted in the ActiveAndroid table userInfo2. The id field maps
 * to column _id, which is unique with REPLACE on conflict. Saving a user whose id already has a
 * row therefore replaces that row instead of adding another. All profile values, body measurements
 * included, are stored as strings.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;

/**
 * 登录后的用户信息
 */
@Table(name = "userInfo2")
public class UserInfo extends Model {
    // 用户id
    @Column(name = "_id", unique = true,onUniqueConflict = Column.ConflictAction.REPLACE)
    public String id;

    // 用户名
    @Column(name = "username")
    public String username;

    // 手机号
    @Column(name = "tel")
    public String tel;

    // 邮箱
    @Column(name = "email")
    public String email;

    // 支付宝账号
    @Column(name = "alipay_account")
    public String alipay_account;

    // 真实姓名
    @Column(name = "truename")
    public String truename;

    // 头像
    @Column(name = "avatar")
    public String avatar;

    // 地址
    @Column(name = "province")
    public String province;

    /**
     * Stored separately from province; together they make up the address.
     */
    @Column(name = "city")
    public String city;

    // 生日
    @Column(name = "birthday")
    public String birthday;

    // 性别
    @Column(name = "gender")
    public String gender;

    /**
     * Like the other measurement fields down to hipline, this is text, so any numeric use must
     * parse it first.
     */
    @Column(name = "weight")
    public String weight;

    @Column(name = "height")
    public String height;

    @Column(name = "waistline")
    public String waistline;

    @Column(name = "footsize")
    public String footsize;

    @Column(name = "bust")
    public String bust;

    @Column(name = "hipline")
    public String hipline;

    /**
     * Saved with the row, so it stays in the database until the row is replaced or deleted.
     */
    @Column(name = "session_id")
    public String session_id;

    @Column(name = "nickname")
    public String nickname;

    @Column(name = "hasqq")
    public String hasqq;

    @Column(name = "haswechat")
    public String haswechat;

    @Column(name = "wxopenid")
    public String wxopenid;

    /**
     * Has no Column annotation, so ActiveAndroid never saves it; a user loaded from the table has
     * oauth null.
     */
    public ArrayList<OauthInfo> oauth;

    /**
     * Inner non-static class, so creating one needs an enclosing UserInfo instance.
     */
    public class OauthInfo {
        public String id;// (绑定Id)
        public String openid;//(第三方用户的唯一标识)
        public String type;// (绑定类型)
        public String avatar;// （头像）
        public String gender;// （性别0：保密、1：男、2：女）
        public String nickname;// （昵称）
        public String province;// （省份）
        public String city;// （城市）
        public String country;// （所在国家，如果是微信登录则为xx）
        public String uid; // (本地用户Id)
    }
}
