// Backend stand-in: the messages calls (timeline, contacts, weather, upload signing).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static backend.Api.list;
import static backend.Api.now;
import static backend.Api.page;
import static backend.Api.user;

/**
 * Tables (seed-msg.json): times = conversations of two users (id is the tid, img its background),
 * posts = their messages (type "4" carries a gift: order_uuid names a row of the orders table),
 * masks = a user's remark for another user, lastviews = when a user last opened a conversation,
 * people = profiles of the other users that the users table does not hold, invite, weather.
 */
class MsgCalls {

	/** Where the app's OSS uploads land: the timeline posts' images and the backgrounds. */
	static final String POST_IMG_HOST = "http://feili-upload.oss-cn-qingdao-a.aliyuncs.com/";
	static final String THEME_IMG_HOST = "http://example-upload.oss-cn-qingdao-a.aliyuncs.com/";
	private static final String OSS_ACCESS_ID = "flygift";
	private static final String OSS_SECRET = "flygift-oss-secret";

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("times/contacts", MsgCalls::contacts);
		calls.put("times/newMsgs", MsgCalls::newMsgs);
		calls.put("times/timesList", MsgCalls::timesList);
		calls.put("times/sendTimes", MsgCalls::sendTimes);
		calls.put("times/setMask", MsgCalls::setMask);
		calls.put("times/setTimesImg", MsgCalls::setTimesImg);
		calls.put("times/inviteTimes", MsgCalls::inviteTimes);
		calls.put("Socketv2/getWeather", MsgCalls::weather);
		calls.put("Socketv2/getToken", MsgCalls::token);
	}

	// ---- rules of the tables

	/** The user's conversations. */
	static List<JsonObject> times(Api api, String uid) {
		return api.store.rows("times", t -> uid.equals(Store.text(t, "create_uid")) || uid.equals(Store.text(t, "target_uid")));
	}

	/** One of the user's conversations, or a failure. */
	static JsonObject time(Api api, String uid, String tid) {
		for (JsonObject t : times(api, uid)) {
			if (Store.text(t, "id").equals(tid)) {
				return t;
			}
		}
		throw new Api.Failure("No such timeline");
	}

	static String partner(JsonObject time, String uid) {
		return uid.equals(Store.text(time, "create_uid")) ? Store.text(time, "target_uid") : Store.text(time, "create_uid");
	}

	/** A user's public profile: the users table, else the people table. */
	static JsonObject person(Api api, String id) {
		JsonObject person = api.store.find("users", "id", id);
		if (person == null) {
			person = api.store.find("people", "id", id);
		}
		return person == null ? new JsonObject() : person;
	}

	static String mask(Api api, String uid, String target) {
		for (JsonObject m : api.store.rows("masks", m -> uid.equals(Store.text(m, "uid")) && target.equals(Store.text(m, "target")))) {
			return Store.text(m, "mask");
		}
		return "";
	}

	static String lastView(Api api, String uid, String tid) {
		for (JsonObject v : api.store.rows("lastviews", v -> uid.equals(Store.text(v, "uid")) && tid.equals(Store.text(v, "tid")))) {
			return Store.text(v, "last_view");
		}
		return null;
	}

	/** A conversation's posts, newest first, as NewMsgInfo reads them (gift_order from the orders table). */
	static List<JsonObject> posts(Api api, String tid) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject post : api.store.rows("posts", p -> tid.equals(Store.text(p, "tid")))) {
			JsonObject row = post.deepCopy();
			row.remove("order_uuid");
			String uuid = Store.text(post, "order_uuid");
			JsonObject order = uuid == null ? null : api.store.find("orders", "uuid", uuid);
			if (order != null) {
				row.add("gift_order", order.deepCopy());
			}
			rows.add(row);
		}
		rows.sort(Comparator.comparing((JsonObject p) -> Long.parseLong(Store.text(p, "create_at"))).reversed());
		return rows;
	}

	static String text(Api.Call c, String name) {
		String value = c.get(name);
		return value == null ? "" : value.trim();
	}

	// ---- the calls

	static JsonElement contacts(Api api, Api.Call c) {
		String uid = user(c);
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject time : times(api, uid)) {
			String tid = Store.text(time, "id");
			String other = partner(time, uid);
			JsonObject person = person(api, other);
			List<JsonObject> posts = posts(api, tid);
			JsonObject row = new JsonObject();
			row.addProperty("id", other);
			row.addProperty("tid", tid);
			row.addProperty("uid", uid);
			row.addProperty("nickname", Store.text(person, "nickname"));
			row.addProperty("mask", mask(api, uid, other));
			row.addProperty("avatar_thumb", Store.text(person, "avatar"));
			row.addProperty("img", Store.text(person, "avatar"));
			row.addProperty("gender", Store.text(person, "gender"));
			row.addProperty("birthday", Store.text(person, "birthday"));
			row.addProperty("province", Store.text(person, "province"));
			row.addProperty("city", Store.text(person, "city"));
			row.addProperty("status", "1");
			row.addProperty("username", Store.text(person, "username"));
			row.addProperty("last_time", posts.isEmpty() ? Store.text(time, "create_at") : Store.text(posts.get(0), "create_at"));
			row.addProperty("head", "");
			rows.add(row);
		}
		return list(rows);
	}

	/**
	 * The latest post of each conversation (new when the other one wrote it after the user last
	 * opened the conversation), and when the others last opened the user's conversations.
	 */
	static JsonElement newMsgs(Api api, Api.Call c) {
		String uid = user(c);
		JsonArray msgs = new JsonArray();
		JsonArray lastview = new JsonArray();
		for (JsonObject time : times(api, uid)) {
			String tid = Store.text(time, "id");
			String other = partner(time, uid);
			List<JsonObject> posts = posts(api, tid);
			if (!posts.isEmpty()) {
				JsonObject post = posts.get(0);
				JsonObject person = person(api, other);
				String seen = lastView(api, uid, tid);
				JsonObject msg = new JsonObject();
				msg.addProperty("tid", tid);
				msg.addProperty("uid", Store.text(post, "uid"));
				msg.addProperty("nickname", Store.text(person, "nickname"));
				msg.addProperty("avatar_thumb", Store.text(person, "avatar"));
				msg.addProperty("mask", mask(api, uid, other));
				msg.addProperty("content", Store.text(post, "content"));
				msg.addProperty("create_at", Store.text(post, "create_at"));
				msg.addProperty("isnew", !uid.equals(Store.text(post, "uid"))
						&& (seen == null || Long.parseLong(seen) < Long.parseLong(Store.text(post, "create_at"))) ? "1" : "0");
				msg.add("imgs", post.get("imgs"));
				if (post.has("gift_order")) {
					msg.add("gift_order", post.get("gift_order"));
				}
				msg.addProperty("img", Store.text(time, "img"));
				msg.addProperty("last_view", seen == null ? "" : seen);
				msgs.add(msg);
			}
			String otherSeen = lastView(api, other, tid);
			if (otherSeen != null) {
				JsonObject view = new JsonObject();
				view.addProperty("id", tid + "-" + other);
				view.addProperty("uid", other);
				view.addProperty("tid", tid);
				view.addProperty("rid", uid);
				view.addProperty("last_view", otherSeen);
				lastview.add(view);
			}
		}
		JsonObject data = new JsonObject();
		data.add("msgs", msgs);
		data.add("lastview", lastview);
		return data;
	}

	/** One conversation's posts, newest first and paged; opening it counts as the user's view. */
	static JsonElement timesList(Api api, Api.Call c) {
		String uid = user(c);
		String tid = c.get("tid");
		time(api, uid, tid);
		JsonObject result = page(c, posts(api, tid));
		api.store.delete("lastviews", v -> uid.equals(Store.text(v, "uid")) && tid.equals(Store.text(v, "tid")));
		JsonObject view = new JsonObject();
		view.addProperty("uid", uid);
		view.addProperty("tid", tid);
		view.addProperty("last_view", now());
		api.store.insert("lastviews", view);
		return result;
	}

	/** A new post: text, uploaded images (OSS keys, answered as URLs) and, together, city, position and weather. */
	static JsonElement sendTimes(Api api, Api.Call c) {
		String uid = user(c);
		String tid = c.get("tid");
		time(api, uid, tid);
		JsonArray imgs = new JsonArray();
		if (!text(c, "imgs").isEmpty()) {
			for (JsonElement img : JsonParser.parseString(c.get("imgs")).getAsJsonArray()) {
				JsonObject copy = img.getAsJsonObject().deepCopy();
				String path = Store.text(copy, "path");
				copy.addProperty("path", path.startsWith("http") ? path : POST_IMG_HOST + path);
				imgs.add(copy);
			}
		}
		String content = text(c, "content");
		if (content.isEmpty() && imgs.size() == 0) {
			throw new Api.Failure("Nothing to send");
		}
		JsonObject post = new JsonObject();
		post.addProperty("tid", tid);
		post.addProperty("uid", uid);
		post.addProperty("type", "1");
		post.addProperty("content", content);
		post.add("imgs", imgs);
		post.addProperty("create_at", now());
		post.addProperty("edit_at", now());
		post.addProperty("status", "1");
		post.addProperty("postion", text(c, "position"));
		post.addProperty("postionstr", text(c, "positionstr"));
		post.addProperty("weather", text(c, "weather"));
		api.store.insert("posts", post);
		return null;
	}

	/** The user's remark for a contact (empty clears it). */
	static JsonElement setMask(Api api, Api.Call c) {
		String uid = user(c);
		String target = c.get("uid");
		if (target == null || times(api, uid).stream().noneMatch(t -> target.equals(partner(t, uid)))) {
			throw new Api.Failure("No such contact");
		}
		api.store.delete("masks", m -> uid.equals(Store.text(m, "uid")) && target.equals(Store.text(m, "target")));
		if (!text(c, "mask").isEmpty()) {
			JsonObject mask = new JsonObject();
			mask.addProperty("uid", uid);
			mask.addProperty("target", target);
			mask.addProperty("mask", text(c, "mask"));
			api.store.insert("masks", mask);
		}
		return null;
	}

	/** A conversation's new background: the uploaded OSS key; answers its URL. */
	static JsonElement setTimesImg(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject time = time(api, uid, c.get("tid"));
		String img = text(c, "img");
		if (img.isEmpty()) {
			throw new Api.Failure("No image");
		}
		time.addProperty("img", img.startsWith("http") ? img : THEME_IMG_HOST + img);
		return time.get("img");
	}

	/** The invitation to share, its link naming the inviting user. */
	static JsonElement inviteTimes(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject invite = api.store.object("invite").deepCopy();
		invite.addProperty("url", Store.text(invite, "url") + "?from=" + uid);
		return invite;
	}

	/** Today's weather of a city; Api puts showapi_res_body at the top. */
	static JsonElement weather(Api api, Api.Call c) {
		String city = text(c, "city");
		JsonObject day = api.store.find("weather", "city", city);
		if (day == null) {
			throw new Api.Failure("No weather for " + city);
		}
		JsonObject f1 = new JsonObject();
		f1.addProperty("day_weather", Store.text(day, "day_weather"));
		JsonObject body = new JsonObject();
		body.add("f1", f1);
		JsonObject data = new JsonObject();
		data.add("showapi_res_body", body);
		return data;
	}

	/** The OSS signature of a request text: "OSS <access id>:<base64 HMAC-SHA1>". */
	static JsonElement token(Api api, Api.Call c) {
		String content = c.get("content");
		if (content == null || content.isEmpty()) {
			throw new Api.Failure("Nothing to sign");
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(OSS_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
			return new JsonPrimitive("OSS " + OSS_ACCESS_ID + ":" + signature);
		} catch (java.security.GeneralSecurityException e) {
			throw new Api.Failure(e.getMessage());
		}
	}
}
