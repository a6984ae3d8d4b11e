// Backend stand-in: the mine calls (sign-in, account, settings, addresses).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
		c.newSession = UUID.randomUUID().toString();
		api.store.sessions.put(c.newSession, Store.text(user, "id"));
		JsonObject answer = user.deepCopy();
		answer.addProperty("session_id", c.newSession);
		return answer;
	}

	static JsonElement logout(Api api, Api.Call c) {
		if (c.sessionId != null) {
			api.store.sessions.remove(c.sessionId);
		}
		return null;
	}
}
