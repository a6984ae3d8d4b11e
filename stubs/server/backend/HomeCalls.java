// Backend stand-in: the home calls (articles, subjects, ads, article comments).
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

class HomeCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("Socketv2/articleCates", (api, c) -> list(api.store.rows("categories")));
		calls.put("Socketv2/getAdList", (api, c) -> list(api.store.rows("ads")));
		calls.put("Socketv2/getSpecList", (api, c) -> page(c, api.store.rows("subjects")));
		calls.put("Socketv2/articleList", HomeCalls::articleList);
		calls.put("Socketv2/clickAd", (api, c) -> api.count("ads", c.get("id"), "clicks"));
		calls.put("Socketv2/clickSpec", (api, c) -> api.count("subjects", c.get("id"), "clicks"));
	}

	static JsonElement articleList(Api api, Api.Call c) {
		String first = Store.text(api.store.rows("categories").get(0), "id");
		String cate = c.get("cate_id");
		return page(c, api.store.rows("articles", a ->
				(cate == null || cate.equals(first) || cate.equals(Store.text(a, "cate_id")))
				&& (!"1".equals(c.get("recommend")) || "1".equals(Store.text(a, "recommend")))
				&& (c.get("spec_id") == null || c.get("spec_id").equals(Store.text(a, "spec_id")))
				&& (c.get("channel_id") == null || c.get("channel_id").equals(Store.text(a, "channel_id")))));
	}
}
