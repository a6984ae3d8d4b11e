// Backend stand-in: answers each index.php call (m/a) of shared/API.md from the Store.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

	static class NeedUser extends RuntimeException {
	}

	static class Failure extends RuntimeException {
		Failure(String msg) {
			super(msg);
		}
	}

	Store store;
	private final Map<String, BiFunction<Api, Call, JsonElement>> calls = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	volatile String lastSmsCode = "";
	/** A call (m/a) that answers a failure, as a server in trouble does; tests set it. */
	public volatile String failing;

	Api(Store store) {
		this.store = store;
		// each area's calls; every handler reads api.store, so that reset() takes effect
		HomeCalls.register(calls);
		ShopCalls.register(calls);
		ChannelCalls.register(calls);
		MineCalls.register(calls);
		MsgCalls.register(calls);
		OrderCalls.register(calls);
	}

	/** Back to the seed: the state a new server has. */
	void reset() throws java.io.IOException {
		store = Store.load(BackendServer.DIR);
		failing = null;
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
			if (name.equals(failing)) {
				throw new Failure("Please try again later");
			}
			JsonElement data = handler.apply(this, call);
			body.addProperty("status", 1);
			body.addProperty("msg", "OK");
			body.add("data", data == null ? new JsonArray() : data);
			if (name.equals("Socketv2/getWeather")) {
				// the weather service's own form: WeatherPaser reads showapi_res_body at the top
				body.add("showapi_res_body", data.getAsJsonObject().get("showapi_res_body"));
			}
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
		return OrderCalls.logistics(this, params);
	}

	/** A small HTML page for a web page that the seed links to (an ad's, a share's), under its name; null for others. */
	String webPage(String url) {
		JsonObject row = store.linking(url);
		if (row == null) {
			return null;
		}
		String name = url;
		for (String field : new String[] {"name", "title", "sharetitle", "share_title"}) {
			if (Store.text(row, field) != null) {
				name = Store.text(row, field);
				break;
			}
		}
		name = name.replace("&", "&amp;").replace("<", "&lt;");
		return "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
				+ "</h1></body></html>";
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

	/** Adds one to a counter field of a row, as the click calls do. */
	JsonElement count(String table, String id, String field) {
		JsonObject row = store.find(table, "id", id);
		if (row == null) {
			throw new Failure("No such item");
		}
		String clicks = Store.text(row, field);
		row.addProperty(field, String.valueOf(clicks == null ? 1 : Integer.parseInt(clicks) + 1));
		return null;
	}
}
