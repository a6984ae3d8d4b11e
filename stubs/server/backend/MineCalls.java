// Backend stand-in: the mine calls (sign-in, account, settings, addresses).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import static backend.Api.list;
import static backend.Api.now;
import static backend.Api.page;
import static backend.Api.user;

class MineCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("Socketv2/getServerVersion", (api, c) -> api.store.object("version"));
		calls.put("Socketv2/getShareInfo", (api, c) -> api.store.object("share"));
		calls.put("Socket/getAgreement", (api, c) -> api.store.object("agreement"));
		calls.put("Socketv2/getServices", (api, c) -> api.store.object("services"));
		calls.put("Socketv2/telcodes", (api, c) -> list(api.store.rows("telcodes")));
		calls.put("Socketv2/loginCode", MineCalls::loginCode);
		calls.put("Socketv2/loginCheckcode", MineCalls::loginCheckcode);
		calls.put("User/logout", MineCalls::logout);
		calls.put("Socketv2/loginOauth", MineCalls::loginOauth);
		calls.put("Socketv2/bindOauth", MineCalls::bindOauth);
		calls.put("Socketv2/unbindOauth", MineCalls::unbindOauth);
		calls.put("User/setUserinfo", MineCalls::setUserinfo);
		calls.put("User/feedback", MineCalls::feedback);
		calls.put("User/address", (api, c) -> list(addresses(api, user(c))));
		calls.put("User/getDefaultAddress", MineCalls::getDefaultAddress);
		calls.put("User/addAddress", MineCalls::addAddress);
		calls.put("User/editAddress", MineCalls::editAddress);
		calls.put("User/delAddress", MineCalls::delAddress);
		calls.put("User/setDefaultAddress", MineCalls::setDefaultAddress);
		calls.put("Socketv2/getDistricts", (api, c) -> list(api.store.rows("districts")));
	}

	static JsonElement loginCode(Api api, Api.Call c) {
		String mobile = c.get("mobile");
		if (mobile == null || !mobile.matches("\\d{5,15}")) {
			throw new Api.Failure("Invalid phone number");
		}
		String code = String.format("%06d", api.random.nextInt(1000000));
		api.store.smsCodes.put(c.get("telcode") + mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		api.lastSmsCode = code;
		return null;
	}

	static JsonElement loginCheckcode(Api api, Api.Call c) {
		String code = api.store.smsCodes.get(c.get("telcode") + c.get("mobile"));
		if (code == null || !code.equals(c.get("code"))) {
			throw new Api.Failure("Wrong verification code");
		}
		api.store.smsCodes.remove(c.get("telcode") + c.get("mobile"));
		JsonObject user = api.store.find("users", "tel", c.get("mobile"));
		if (user == null) {
			user = new JsonObject();
			user.addProperty("tel", c.get("mobile"));
			user.addProperty("username", c.get("mobile"));
			user.addProperty("nickname", "User " + c.get("mobile").substring(Math.max(0, c.get("mobile").length() - 4)));
			user.addProperty("avatar", "http://img.shop.example/avatar.png");
			user.addProperty("birthday", "");
			user.addProperty("gender", "1");
			user.addProperty("hasqq", "0");
			user.addProperty("haswechat", "0");
			user.add("oauth", new JsonArray());
			api.store.insert("users", user);
		}
		String wxopenid = c.get("wxopenid");
		if (wxopenid != null && !wxopenid.isEmpty() && owner(api, "1", wxopenid) == null) {
			// the WeChat account that loginOauth could not place (status 2) is bound to this phone's user
			JsonObject pending = api.store.find("oauth_pending", "openid", wxopenid);
			bind(user, "1", pending == null ? openidOnly(wxopenid) : JsonParser.parseString(Store.text(pending, "oauth")).getAsJsonObject());
		}
		return session(api, c, user);
	}

	/** Opens a session for the user and answers the login data (the user row with session_id). */
	static JsonObject session(Api api, Api.Call c, JsonObject user) {
		c.newSession = UUID.randomUUID().toString();
		api.store.sessions.put(c.newSession, Store.text(user, "id"));
		JsonObject answer = user.deepCopy();
		answer.addProperty("session_id", c.newSession);
		return answer;
	}

	/** WeChat ("1") or QQ ("2") sign-in: a bound account logs in; any other answers status 2 (bind a phone first). */
	static JsonElement loginOauth(Api api, Api.Call c) {
		JsonObject oauth = oauth(c);
		String openid = Store.text(oauth, "openid");
		JsonObject user = owner(api, c.get("type"), openid);
		JsonObject answer = new JsonObject();
		if (user == null) {
			JsonObject pending = new JsonObject();
			pending.addProperty("type", c.get("type"));
			pending.addProperty("openid", openid);
			pending.addProperty("oauth", oauth.toString());
			api.store.delete("oauth_pending", row -> openid.equals(Store.text(row, "openid")));
			api.store.insert("oauth_pending", pending);
			answer.addProperty("status", 2);
			return answer;
		}
		JsonObject login = session(api, c, user);
		answer.addProperty("status", 1);
		answer.add("user", login);
		answer.addProperty("session_id", c.newSession);
		return answer;
	}

	static JsonElement bindOauth(Api api, Api.Call c) {
		JsonObject user = api.store.find("users", "id", user(c));
		JsonObject oauth = oauth(c);
		JsonObject owner = owner(api, c.get("type"), Store.text(oauth, "openid"));
		if (owner != null && owner != user) {
			throw new Api.Failure("This account is bound to another user");
		}
		if ("1".equals(Store.text(user, flag(c.get("type"))))) {
			throw new Api.Failure("Already bound");
		}
		bind(user, c.get("type"), oauth);
		return null;
	}

	static JsonElement unbindOauth(Api api, Api.Call c) {
		JsonObject user = api.store.find("users", "id", user(c));
		String type = c.get("type");
		JsonArray oauth = user.getAsJsonArray("oauth");
		for (int i = oauth.size() - 1; i >= 0; i--) {
			if (type != null && type.equals(Store.text(oauth.get(i).getAsJsonObject(), "type"))) {
				oauth.remove(i);
			}
		}
		user.addProperty(flag(type), "0");
		return null;
	}

	/** The oauth text (WeChat's or QQ's user info JSON, with openid) and a type "1" or "2". */
	static JsonObject oauth(Api.Call c) {
		if (!"1".equals(c.get("type")) && !"2".equals(c.get("type"))) {
			throw new Api.Failure("Unknown account type");
		}
		try {
			JsonObject oauth = JsonParser.parseString(c.get("oauth")).getAsJsonObject();
			if (Store.text(oauth, "openid") == null || Store.text(oauth, "openid").isEmpty()) {
				throw new Api.Failure("No openid");
			}
			return oauth;
		} catch (RuntimeException e) {
			if (e instanceof Api.Failure) {
				throw e;
			}
			throw new Api.Failure("Invalid account data");
		}
	}

	static JsonObject openidOnly(String openid) {
		JsonObject oauth = new JsonObject();
		oauth.addProperty("openid", openid);
		return oauth;
	}

	static String flag(String type) {
		return "1".equals(type) ? "haswechat" : "hasqq";
	}

	/** The user holding a binding of that type and openid, or null. */
	static JsonObject owner(Api api, String type, String openid) {
		List<JsonObject> users = api.store.rows("users", u -> {
			for (JsonElement o : u.has("oauth") ? u.getAsJsonArray("oauth") : new JsonArray()) {
				if (type != null && type.equals(Store.text(o.getAsJsonObject(), "type"))
						&& openid != null && openid.equals(Store.text(o.getAsJsonObject(), "openid"))) {
					return true;
				}
			}
			return false;
		});
		return users.isEmpty() ? null : users.get(0);
	}

	/** Adds a binding to the user's oauth list, from WeChat's (sex, headimgurl) or QQ's (gender, figureurl_qq_2) fields. */
	static void bind(JsonObject user, String type, JsonObject from) {
		JsonObject o = new JsonObject();
		o.addProperty("id", UUID.randomUUID().toString().substring(0, 8));
		o.addProperty("openid", Store.text(from, "openid"));
		o.addProperty("type", type);
		String avatar = Store.text(from, "1".equals(type) ? "headimgurl" : "figureurl_qq_2");
		o.addProperty("avatar", avatar == null ? "" : avatar);
		String gender = "1".equals(type) ? Store.text(from, "sex") : "男".equals(Store.text(from, "gender")) ? "1"
				: "女".equals(Store.text(from, "gender")) ? "2" : "0";
		o.addProperty("gender", gender == null ? "0" : gender);
		for (String field : new String[] {"nickname", "province", "city", "country"}) {
			String value = Store.text(from, field);
			o.addProperty(field, value == null ? "" : value);
		}
		o.addProperty("uid", Store.text(user, "id"));
		user.getAsJsonArray("oauth").add(o);
		user.addProperty(flag(type), "1");
	}

	static final String[] PROFILE = {"nickname", "height", "weight", "waistline", "bust", "hipline", "footsize",
			"gender", "birthday", "avatar", "truename", "email", "province", "city"};

	/** Changes the profile fields given; later login data answers them. */
	static JsonElement setUserinfo(Api api, Api.Call c) {
		JsonObject user = api.store.find("users", "id", user(c));
		boolean changed = false;
		for (String field : PROFILE) {
			String value = c.get(field);
			if (value != null) {
				if (field.equals("nickname") && value.trim().isEmpty()) {
					throw new Api.Failure("Nickname cannot be empty");
				}
				user.addProperty(field, value.trim());
				changed = true;
			}
		}
		if (!changed) {
			throw new Api.Failure("Nothing to change");
		}
		return null;
	}

	static JsonElement feedback(Api api, Api.Call c) {
		String info = c.get("info");
		if (info == null || info.trim().isEmpty()) {
			throw new Api.Failure("Please write your feedback");
		}
		JsonObject row = new JsonObject();
		row.addProperty("uid", c.uid == null ? "" : c.uid);
		row.addProperty("type", c.get("type"));
		row.addProperty("info", info);
		row.addProperty("add_time", now());
		api.store.insert("feedback", row);
		return null;
	}

	// ---- addresses: rows {id, uid, consignee, mobile, province, city, area, address, isdefault}; one default per user

	static List<JsonObject> addresses(Api api, String uid) {
		return api.store.rows("addresses", a -> uid.equals(Store.text(a, "uid")));
	}

	static JsonObject address(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject row = api.store.find("addresses", "id", c.get("id"));
		if (row == null || !uid.equals(Store.text(row, "uid"))) {
			throw new Api.Failure("No such address");
		}
		return row;
	}

	static JsonElement getDefaultAddress(Api api, Api.Call c) {
		for (JsonObject row : addresses(api, user(c))) {
			if ("1".equals(Store.text(row, "isdefault"))) {
				return row;
			}
		}
		return null;
	}

	/** The address fields of the form, checked as the app checks them. */
	static void fill(JsonObject row, Api.Call c) {
		for (String field : new String[] {"consignee", "mobile", "province", "city", "area", "address"}) {
			String value = c.get(field);
			if (value == null || value.trim().isEmpty()) {
				throw new Api.Failure("Please fill in " + field);
			}
			row.addProperty(field, value.trim());
		}
		if (!c.get("mobile").trim().matches("\\d{5,15}")) {
			throw new Api.Failure("Invalid phone number");
		}
	}

	static JsonElement addAddress(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject row = new JsonObject();
		row.addProperty("uid", uid);
		fill(row, c);
		// the first address of a user is the default one
		row.addProperty("isdefault", addresses(api, uid).isEmpty() ? "1" : "0");
		return api.store.insert("addresses", row);
	}

	static JsonElement editAddress(Api api, Api.Call c) {
		JsonObject row = address(api, c);
		JsonObject changed = row.deepCopy();
		fill(changed, c);
		changed.entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
		return null;
	}

	static JsonElement delAddress(Api api, Api.Call c) {
		JsonObject row = address(api, c);
		api.store.delete("addresses", a -> a == row);
		List<JsonObject> left = addresses(api, Store.text(row, "uid"));
		if ("1".equals(Store.text(row, "isdefault")) && !left.isEmpty()) {
			left.get(0).addProperty("isdefault", "1");
		}
		return null;
	}

	static JsonElement setDefaultAddress(Api api, Api.Call c) {
		JsonObject row = address(api, c);
		for (JsonObject a : addresses(api, Store.text(row, "uid"))) {
			a.addProperty("isdefault", a == row ? "1" : "0");
		}
		return null;
	}

	static JsonElement logout(Api api, Api.Call c) {
		if (c.sessionId != null) {
			api.store.sessions.remove(c.sessionId);
		}
		return null;
	}
}
