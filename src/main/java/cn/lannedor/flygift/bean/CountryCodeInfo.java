/*
 * ActiveAndroid model for the country_code table, ordered for an indexed country list. compareTo
 * sorts by head, putting "#" after every other head, then by the country field, character by
 * character, using each Chinese character's first pinyin reading from pinyin4j. country_en and
 * code take no part in ordering.
 */
package cn.lannedor.flygift.bean;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import net.sourceforge.pinyin4j.PinyinHelper;

@Table(name = "country_code")
public class CountryCodeInfo extends Model implements Comparable<CountryCodeInfo>{
	/**
	 * Unique with REPLACE: saving a country whose _id exists overwrites the stored row.
	 */
	@Column(name = "_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String id;
	@Column(name = "country")
	public String country;
	@Column(name = "country_en")
	public String country_en;
	@Column(name = "code")
	public String code;
	/**
	 * Has no default, so head must be set on both objects before any compareTo call.
	 */
	@Column(name = "head")
	public String head;


	@Override
	public int compareTo(CountryCodeInfo info) {

		if ( head.compareTo(info.head) == 0){
			// When either country is empty, the loop is skipped and the head checks below return
			// 0.
			String name1 = country ;
			String name2 = info.country;
			if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)){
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
						String pinyin1 = pinyin((char) code1);
						String pinyin2 = pinyin((char) code2);
						// Same pinyin on both sides means this position decides nothing and the
						// next is tried; a missing pinyin on either side lets the char codes
						// decide.
						if (pinyin1 != null && pinyin2 != null) {
							if (!pinyin1.equals(pinyin2)) {
								return pinyin1.compareTo(pinyin2);
							}
						} else {
							return code1 - code2;
						}

					}
				}
				// Equal shared prefix: the shorter country name sorts first.
				return name1.length() - name2.length();
			}
		}

		// Unequal heads: "#" goes last, others in string order.
		if(head.equals("#") && !info.head.equals("#")){
			return 1;
		}else if(!head.equals("#") && info.head.equals("#")){
			return -1;
		}
		return head.compareTo(info.head);
	}

	private String pinyin(char c) {
		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
		return pinyinArray == null ? null : pinyinArray[0];
	}


}
