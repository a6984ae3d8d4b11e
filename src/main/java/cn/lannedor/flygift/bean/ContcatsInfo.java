/*
 * ActiveAndroid model for the contcatlist table whose compareTo orders contacts by index head and
 * then by name. A "#" head sorts after every other head, and within one head display names compare
 * position by position using the first Hanyu pinyin reading pinyin4j gives for each character. The
 * display name in compareTo follows the same mask-over-nickname rule as getShowName.
 */
package cn.lannedor.flygift.bean;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import net.sourceforge.pinyin4j.PinyinHelper;

@Table(name = "contcatlist")
public class ContcatsInfo extends Model implements Comparable<ContcatsInfo>{
	/**
	 * Unique with REPLACE: saving a contact whose _id already exists overwrites that row instead
	 * of failing.
	 */
	@Column(name = "_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String id;
	@Column(name = "tid")
	public String tid;
	@Column(name = "uid")
	public String uid;
	@Column(name = "nickname")
	public String nickname;
	@Column(name = "img")
	public String img;
	@Column(name = "avatar_thumb")
	public String avatar_thumb;
	@Column(name = "gender")
	public String gender;
	@Column(name = "birthday")
	public String birthday;
	@Column(name = "province")
	public String province;
	@Column(name = "city")
	public String city;
	/**
	 * Field mask is stored in the column named mark.
	 */
	@Column(name = "mark")
	public String mask;
	@Column(name = "status")
	public String status;
	@Column(name = "username")
	public String username;
	@Column(name = "last_time")
	public String last_time;
	/**
	 * Defaults to empty because compareTo calls compareTo and equals on head of both contacts,
	 * which therefore must be non-null.
	 */
	@Column(name = "head")
	public String head = "";


	@Override
	public int compareTo(ContcatsInfo info) {

		// Equal heads compare names; if either name is empty, control falls to the head checks
		// below, which then return 0.
		if ( head.compareTo(info.head) == 0){
			String name1 = TextUtils.isEmpty(mask) ? nickname : mask;
			String name2 = TextUtils.isEmpty(info.mask) ? info.nickname : info.mask;
			if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)){
				// Only the shared prefix is scanned; if it matches, the shorter name sorts first,
				// e.g. "ab" against "abc" returns 2 - 3 = -1.
				int length = Math.min(name1.length(),name2.length());
				for (int i = 0; i < length; i++) {
					int code1 = name1.charAt(i);
					int code2 = name2.charAt(i);
					if (Character.isSupplementaryCodePoint(code1)
							|| Character
							.isSupplementaryCodePoint(code2)) {
						i++;
					}
					if (code1 != code2) {
						// 如果是补充字符，直接返回它们之间的差值。
						if (Character.isSupplementaryCodePoint(code1)
								|| Character
								.isSupplementaryCodePoint(code2)) {
							return code1 - code2;
						}
						// E.g. 张 gives "zhang1" and 李 gives "li3", so comparing 张 to 李 is positive
						// and 李 sorts first.
						String pinyin1 = pinyin((char) code1);
						String pinyin2 = pinyin((char) code2);
						// When both chars share a reading, that position decides nothing and the
						// next one is tried; when either char has no pinyin, the chars decide.
						if (pinyin1 != null && pinyin2 != null) {
							if (!pinyin1.equals(pinyin2)) {
								return pinyin1.compareTo(pinyin2);
							}
						} else {
							return code1 - code2;
						}

					}
				}
				return name1.length() - name2.length();
			}
		}

		// Heads differ here, or both names were empty: "#" goes after any other head, and other
		// heads compare as strings.
		if(head.equals("#") && !info.head.equals("#")){
			return 1;
		}else if(!head.equals("#") && info.head.equals("#")){
			return -1;
		}
		return head.compareTo(info.head);
	}

	/**
	 * First reading pinyin4j lists for c, or null when it has none, as for Latin letters and
	 * digits.
	 */
	private String pinyin(char c) {
		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
		return pinyinArray == null ? null : pinyinArray[0];
	}
	
	/**
	 * Same choice as the name step in compareTo: mask if non-empty, else nickname.
	 */
	public String getShowName(){
		return TextUtils.isEmpty(mask) ? nickname : mask;
	}

}
