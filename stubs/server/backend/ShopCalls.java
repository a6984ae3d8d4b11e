// Backend stand-in: the shop calls (gift finder, products, cart, orders).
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

class ShopCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("Gift/getCartItemNumber", ShopCalls::cartNumber);
	}


	/** A logged-out user has an empty cart, so the badge falls to 0 at logout. */
	static JsonElement cartNumber(Api api, Api.Call c) {
		int number = 0;
		double sum = 0;
		for (JsonObject line : api.store.rows("cart", l -> c.uid != null && c.uid.equals(Store.text(l, "uid")))) {
			int n = Integer.parseInt(Store.text(line, "number"));
			number += n;
			sum += n * Double.parseDouble(Store.text(line, "price"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("number", number);
		data.addProperty("sumprice", sum);
		return data;
	}
}
