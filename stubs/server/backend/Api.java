// Backend stand-in: answers each index.php call (m/a) of shared/API.md from the Store.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/** Every answer is {"status","msg","data"}; a call that needs a user and has none answers status 1000. */
public class Api {

	/** What one call answers: the body, and the session to send back as the msession header. */
	public static class Reply {
		final JsonObject body;
		String session;

		Reply(JsonObject body) {
			this.body = body;
		}
	}

	/** The caller of one call: its parameters and its user (null when logged out). */
	static class Call {
		final Map<String, String> params;
		final String sessionId;
		final String uid;
		String newSession;

		Call(Map<String, String> params, String sessionId, String uid) {
			this.params = params;
			this.sessionId = sessionId;
			this.uid = uid;
		}

		String get(String name) {
			return params.get(name);
		}

		int number(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (RuntimeException e) {
				return otherwise;
			}
		}
	}

	private static class NeedUser extends RuntimeException {
	}

	private static class Failure extends RuntimeException {
		Failure(String msg) {
			super(msg);
		}
	}

	Store store;
	private final Map<String, BiFunction<Api, Call, JsonElement>> calls = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	volatile String lastSmsCode = "";

	Api(Store store) {
		this.store = store;
		// each lambda reads api.store, so that reset() takes effect
		calls.put("Socketv2/getServerVersion", (api, c) -> api.store.object("version"));
		calls.put("Socketv2/articleCates", (api, c) -> list(api.store.rows("categories")));
		calls.put("Socketv2/getAdList", (api, c) -> list(api.store.rows("ads")));
		calls.put("Socketv2/getSpecList", (api, c) -> page(c, api.store.rows("subjects")));
		calls.put("Socketv2/articleList", Api::articleList);
		calls.put("Socketv2/clickAd", (api, c) -> api.count("ads", c.get("id"), "clicks"));
		calls.put("Socketv2/clickSpec", (api, c) -> api.count("subjects", c.get("id"), "clicks"));
		calls.put("Socketv2/getShareInfo", (api, c) -> api.store.object("share"));
		calls.put("Socket/getAgreement", (api, c) -> api.store.object("agreement"));
		calls.put("Socketv2/getServices", (api, c) -> api.store.object("services"));
		calls.put("Socketv2/telcodes", (api, c) -> list(api.store.rows("telcodes")));
		calls.put("Socketv2/loginCode", Api::loginCode);
		calls.put("Socketv2/loginCheckcode", Api::loginCheckcode);
		calls.put("User/logout", Api::logout);
		calls.put("Gift/getCartItemNumber", Api::cartNumber);
		calls.put("channel/channelList", Api::channelList);
		calls.put("channel/hasMsg", Api::hasMsg);
	}

	/** Back to the seed: the state a new server has. */
	void reset() throws java.io.IOException {
		store = Store.load(BackendServer.DIR + "seed.json");
	}

	public Reply call(Map<String, String> params, String sessionId) {
		String name = params.get("m") + "/" + params.get("a");
		BiFunction<Api, Call, JsonElement> handler = calls.get(name);
		Call call = new Call(params, sessionId, sessionId == null ? null : store.sessions.get(sessionId));
		JsonObject body = new JsonObject();
		try {
			if (handler == null) {
				throw new Failure("Unknown call " + name);
			}
			JsonElement data = handler.apply(this, call);
			body.addProperty("status", 1);
			body.addProperty("msg", "OK");
			body.add("data", data == null ? new JsonArray() : data);
		} catch (NeedUser e) {
			body.addProperty("status", 1000);
			body.addProperty("msg", "Please log in first");
		} catch (Failure e) {
			body.addProperty("status", 0);
			body.addProperty("msg", e.getMessage());
		}
		Reply reply = new Reply(body);
		reply.session = call.newSession;
		return reply;
	}

	/** The HTML page of /api/kuaidi/get.php: the logistics of an order's tracking number. */
	String logistics(Map<String, String> params) {
		return "<html><body><h3>" + params.get("code") + " " + params.get("number") + "</h3><p>In transit</p></body></html>";
	}

	// ---- rules every call shares

	static String user(Call c) {
		if (c.uid == null) {
			throw new NeedUser();
		}
		return c.uid;
	}

	static JsonArray list(List<JsonObject> rows) {
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}

	/** The paged form: {"data":[...],"nextpage":1|0,"count":N}, pages from 1, limit 5 unless given. */
	static JsonObject page(Call c, List<JsonObject> rows) {
		int page = Math.max(1, c.number("page", 1));
		int limit = Math.max(1, c.number("limit", 5));
		int from = Math.min(rows.size(), (page - 1) * limit);
		int to = Math.min(rows.size(), from + limit);
		JsonObject result = new JsonObject();
		result.add("data", list(rows.subList(from, to)));
		result.addProperty("nextpage", to < rows.size() ? 1 : 0);
		result.addProperty("count", rows.size());
		return result;
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private JsonElement count(String table, String id, String field) {
		JsonObject row = store.find(table, "id", id);
		if (row == null) {
			throw new Failure("No such item");
		}
		String clicks = Store.text(row, field);
		row.addProperty(field, String.valueOf(clicks == null ? 1 : Integer.parseInt(clicks) + 1));
		return null;
	}

	// ---- articles

	private JsonElement articleList(Call c) {
		String first = Store.text(store.rows("categories").get(0), "id");
		String cate = c.get("cate_id");
		return page(c, store.rows("articles", a ->
				(cate == null || cate.equals(first) || cate.equals(Store.text(a, "cate_id")))
				&& (!"1".equals(c.get("recommend")) || "1".equals(Store.text(a, "recommend")))
				&& (c.get("spec_id") == null || c.get("spec_id").equals(Store.text(a, "spec_id")))
				&& (c.get("channel_id") == null || c.get("channel_id").equals(Store.text(a, "channel_id")))));
	}

	// ---- sign-in

	private JsonElement loginCode(Call c) {
		String mobile = c.get("mobile");
		if (mobile == null || !mobile.matches("\\d{5,15}")) {
			throw new Failure("Invalid phone number");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		store.smsCodes.put(c.get("telcode") + mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		lastSmsCode = code;
		return null;
	}

	private JsonElement loginCheckcode(Call c) {
		String code = store.smsCodes.get(c.get("telcode") + c.get("mobile"));
		if (code == null || !code.equals(c.get("code"))) {
			throw new Failure("Wrong verification code");
		}
		store.smsCodes.remove(c.get("telcode") + c.get("mobile"));
		JsonObject user = store.find("users", "tel", c.get("mobile"));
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
			store.insert("users", user);
		}
		c.newSession = UUID.randomUUID().toString();
		store.sessions.put(c.newSession, Store.text(user, "id"));
		JsonObject answer = user.deepCopy();
		answer.addProperty("session_id", c.newSession);
		return answer;
	}

	private JsonElement logout(Call c) {
		if (c.sessionId != null) {
			store.sessions.remove(c.sessionId);
		}
		return null;
	}

	// ---- cart

	/** A logged-out user has an empty cart, so the badge falls to 0 at logout. */
	private JsonElement cartNumber(Call c) {
		int number = 0;
		double sum = 0;
		for (JsonObject line : store.rows("cart", l -> c.uid != null && c.uid.equals(Store.text(l, "uid")))) {
			int n = Integer.parseInt(Store.text(line, "number"));
			number += n;
			sum += n * Double.parseDouble(Store.text(line, "price"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("number", number);
		data.addProperty("sumprice", sum);
		return data;
	}

	// ---- channels

	private JsonElement channelList(Call c) {
		String keywords = c.get("keywords");
		List<JsonObject> rows = store.rows("channels", ch -> keywords == null || keywords.isEmpty()
				|| Store.text(ch, "name").contains(keywords));
		JsonObject result = page(c, rows);
		for (JsonElement channel : result.getAsJsonArray("data")) {
			JsonObject ch = channel.getAsJsonObject();
			String id = Store.text(ch, "id");
			ch.addProperty("follows", String.valueOf(store.rows("follows", f -> id.equals(Store.text(f, "channel_id"))).size()));
			ch.addProperty("isfollow", c.uid != null && !store.rows("follows", f -> id.equals(Store.text(f, "channel_id"))
					&& c.uid.equals(Store.text(f, "uid"))).isEmpty() ? "1" : "0");
		}
		return result;
	}

	private JsonElement hasMsg(Call c) {
		String uid = user(c);
		return new com.google.gson.JsonPrimitive(store.rows("replies", r -> uid.equals(Store.text(r, "to_uid"))
				&& "0".equals(Store.text(r, "read"))).size());
	}
}
