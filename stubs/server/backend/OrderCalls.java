// Backend stand-in: the order calls (sent and received gifts, refunds, logistics, likes list).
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

class OrderCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
	}
}
