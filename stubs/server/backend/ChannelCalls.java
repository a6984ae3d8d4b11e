// Backend stand-in: the channel calls (channels, follows, channel comments).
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

class ChannelCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("channel/channelList", ChannelCalls::channelList);
		calls.put("channel/hasMsg", ChannelCalls::hasMsg);
	}

	static JsonElement channelList(Api api, Api.Call c) {
		String keywords = c.get("keywords");
		List<JsonObject> rows = api.store.rows("channels", ch -> keywords == null || keywords.isEmpty()
				|| Store.text(ch, "name").contains(keywords));
		JsonObject result = page(c, rows);
		for (JsonElement channel : result.getAsJsonArray("data")) {
			JsonObject ch = channel.getAsJsonObject();
			String id = Store.text(ch, "id");
			ch.addProperty("follows", String.valueOf(api.store.rows("follows", f -> id.equals(Store.text(f, "channel_id"))).size()));
			ch.addProperty("isfollow", c.uid != null && !api.store.rows("follows", f -> id.equals(Store.text(f, "channel_id"))
					&& c.uid.equals(Store.text(f, "uid"))).isEmpty() ? "1" : "0");
		}
		return result;
	}

	static JsonElement hasMsg(Api api, Api.Call c) {
		String uid = user(c);
		return new JsonPrimitive(api.store.rows("replies", r -> uid.equals(Store.text(r, "to_uid"))
				&& "0".equals(Store.text(r, "read"))).size());
	}
}
