// Backend stand-in: the shop calls (gift finder, products, likes, cart, creating and paying orders, greeting cards).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static backend.Api.list;
import static backend.Api.now;
import static backend.Api.user;

/**
 * Tables: gift_titles (seed: the finder's questions, each with its options and their tag ids), products
 * (seed: tags, attr_list, img_list, sold = sales before this server), mystery_card (seed: the "9999" card),
 * likes {uid, item_id = products.id, add_time}, cart {id, uid, uuid_str, item_id, uuid, title, img, attr,
 * attr_id, price, num}, gift_picks {key, offset} (where each card stack goes on from), and orders (written here
 * with status "1"; Gift/payNotify, the payment providers' notify, moves a paid one to "4": the status codes are
 * OrderCalls').
 */
class ShopCalls {

	/** Where the OSS replacement keeps the greeting cards' recordings (LeaveCommActivity's bucket and key). */
	static final String AUDIO_URL = "http://app-upload-bucket.oss-cn-hangzhou.aliyuncs.com/data/upload/user_audio/";

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("Gift/getCartItemNumber", ShopCalls::cartNumber);
		calls.put("Gift/giftTagsV2", ShopCalls::giftTags);
		calls.put("Item/loadgoods", ShopCalls::loadGoods);
		calls.put("Item/getIteminfo", ShopCalls::itemInfo);
		calls.put("Item/like", (api, c) -> like(api, c, true));
		calls.put("Item/unlike", (api, c) -> like(api, c, false));
		calls.put("Gift/addToCart", ShopCalls::addToCart);
		calls.put("Gift/getCartItemUpdate", (api, c) -> list(cart(api, user(c))));
		calls.put("Gift/updateCartNum", (api, c) -> cartNum(api, c, false));
		calls.put("Gift/reduceCartNum", (api, c) -> cartNum(api, c, true));
		calls.put("Gift/orderCartSave", ShopCalls::orderCartSave);
		calls.put("Gift/payNotify", ShopCalls::payNotify);
		calls.put("Gift/setRemark", ShopCalls::setRemark);
	}

	/** A logged-out user has an empty cart, so the badge falls to 0 at logout. */
	static JsonElement cartNumber(Api api, Api.Call c) {
		int number = 0;
		double sum = 0;
		for (JsonObject line : c.uid == null ? new ArrayList<JsonObject>() : cart(api, c.uid)) {
			int n = Integer.parseInt(Store.text(line, "num"));
			number += n;
			sum += n * Double.parseDouble(Store.text(line, "price"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("number", number);
		data.addProperty("sumprice", sum);
		return data;
	}

	// ---- gift finder and card stack

	/** The question rows (titles) and the answer tree: each answer of a row holds the next row's answers. */
	static JsonElement giftTags(Api api, Api.Call c) {
		List<JsonObject> titles = api.store.rows("gift_titles");
		JsonArray rows = new JsonArray();
		for (JsonObject title : titles) {
			JsonObject row = title.deepCopy();
			row.remove("options");
			rows.add(row);
		}
		JsonObject info = new JsonObject();
		info.add("titles", rows);
		info.add("questions", answers(titles, 0, "0"));
		return info;
	}

	private static JsonArray answers(List<JsonObject> titles, int level, String pid) {
		JsonArray answers = new JsonArray();
		for (JsonElement option : titles.get(level).getAsJsonArray("options")) {
			JsonObject answer = option.getAsJsonObject().deepCopy();
			answer.addProperty("id", Store.text(answer, "tid"));
			answer.addProperty("pid", pid);
			if (level + 1 < titles.size()) {
				answer.add("options", answers(titles, level + 1, Store.text(answer, "tid")));
			}
			answers.add(answer);
		}
		return answers;
	}

	/**
	 * Cards for the tags ("3|12|21"): the products having at least half of them, best first; each call goes on
	 * where the last call of that session for those tags stopped, since the app always asks for page 1. With
	 * tags the mystery card comes last. mystery=1 answers one such product instead.
	 */
	static JsonElement loadGoods(Api api, Api.Call c) {
		List<String> tags = new ArrayList<>();
		for (String tag : (c.get("tags") == null ? "" : c.get("tags")).split("\\|")) {
			if (!tag.isEmpty()) {
				tags.add(tag);
			}
		}
		List<JsonObject> matches = api.store.rows("products", p -> tags.isEmpty() || 2 * score(p, tags) >= tags.size() && score(p, tags) > 0);
		matches.sort(Comparator.comparingInt((JsonObject p) -> -score(p, tags)).thenComparing(p -> Store.text(p, "id")));
		boolean mystery = "1".equals(c.get("mystery"));
		if (matches.isEmpty()) {
			if (mystery) {
				throw new Api.Failure("No gift fits these answers yet");
			}
			return stack(new JsonArray(), 0);
		}
		String key = (mystery ? "mystery|" : "cards|") + (c.sessionId == null ? "" : c.sessionId) + "|" + String.join("|", tags);
		JsonObject pick = api.store.find("gift_picks", "key", key);
		if (pick == null) {
			pick = new JsonObject();
			pick.addProperty("key", key);
			pick.addProperty("offset", "0");
			api.store.insert("gift_picks", pick);
		}
		int offset = Integer.parseInt(Store.text(pick, "offset"));
		int limit = mystery ? 1 : Math.min(matches.size(), Math.max(1, c.number("limit", 5)));
		JsonArray cards = new JsonArray();
		for (int i = 0; i < limit; i++) {
			cards.add(card(api, c, matches.get((offset + i) % matches.size())));
		}
		pick.addProperty("offset", String.valueOf((offset + limit) % matches.size()));
		if (mystery) {
			JsonObject single = new JsonObject();
			single.add("data", cards.get(0));
			single.addProperty("count", 1);
			single.addProperty("nextpage", 0);
			return single;
		}
		if (!tags.isEmpty()) {
			cards.add(api.store.object("mystery_card").deepCopy());
		}
		return stack(cards, matches.size());
	}

	private static JsonObject stack(JsonArray cards, int count) {
		JsonObject stack = new JsonObject();
		stack.add("data", cards);
		stack.addProperty("nextpage", count > cards.size() ? 1 : 0);
		stack.addProperty("count", count);
		return stack;
	}

	private static int score(JsonObject product, List<String> tags) {
		int score = 0;
		for (JsonElement tag : product.getAsJsonArray("tags")) {
			if (tags.contains(tag.getAsString())) {
				score++;
			}
		}
		return score;
	}

	/** A product as a card (RecommandProduct): likes is a number, is_like a boolean. */
	static JsonObject card(Api api, Api.Call c, JsonObject product) {
		JsonObject card = new JsonObject();
		for (String field : new String[] {"id", "uuid", "title", "intro", "price", "mprice", "thumb", "thumb_s"}) {
			card.add(field, product.get(field));
		}
		card.addProperty("buy_num", String.valueOf(bought(api, product)));
		card.addProperty("likes", likes(api, product).size());
		card.addProperty("is_like", liked(api, c, product));
		return card;
	}

	// ---- products and likes

	static JsonElement itemInfo(Api api, Api.Call c) {
		JsonObject product = product(api, c.get("uuid"));
		JsonObject detail = product.deepCopy();
		detail.remove("tags");
		detail.remove("sold");
		detail.addProperty("buy_num", String.valueOf(bought(api, product)));
		detail.addProperty("likes", String.valueOf(likes(api, product).size()));
		detail.addProperty("is_like", liked(api, c, product));
		return detail;
	}

	/** Liking twice or unliking what is not liked changes nothing. */
	static JsonElement like(Api api, Api.Call c, boolean like) {
		String uid = user(c);
		String id = Store.text(product(api, c.get("uuid")), "id");
		api.store.delete("likes", l -> uid.equals(Store.text(l, "uid")) && id.equals(Store.text(l, "item_id")));
		if (like) {
			JsonObject row = new JsonObject();
			row.addProperty("uid", uid);
			row.addProperty("item_id", id);
			row.addProperty("add_time", now());
			api.store.insert("likes", row);
		}
		return null;
	}

	static JsonObject product(Api api, String uuid) {
		JsonObject product = api.store.find("products", "uuid", uuid);
		if (product == null) {
			throw new Api.Failure("This product is no longer sold");
		}
		return product;
	}

	private static List<JsonObject> likes(Api api, JsonObject product) {
		String id = Store.text(product, "id");
		return api.store.rows("likes", l -> id.equals(Store.text(l, "item_id")));
	}

	private static boolean liked(Api api, Api.Call c, JsonObject product) {
		return c.uid != null && likes(api, product).stream().anyMatch(l -> c.uid.equals(Store.text(l, "uid")));
	}

	/** Sales before this server plus the pieces in its paid orders. */
	private static int bought(Api api, JsonObject product) {
		String id = Store.text(product, "id");
		int sold = Integer.parseInt(Store.text(product, "sold"));
		for (JsonObject order : api.store.rows("orders", o -> !"1".equals(Store.text(o, "status")))) {
			if (order.has("item")) {
				for (JsonElement item : order.getAsJsonArray("item")) {
					if (id.equals(Store.text(item.getAsJsonObject(), "item_id"))) {
						sold += Integer.parseInt(Store.text(item.getAsJsonObject(), "num"));
					}
				}
			}
		}
		return sold;
	}

	// ---- cart

	static List<JsonObject> cart(Api api, String uid) {
		return api.store.rows("cart", l -> uid.equals(Store.text(l, "uid")));
	}

	/**
	 * One choice per attribute group (attrid "3_7"); the first group sets the price and has the stock. The same
	 * product with the same choices adds to its row. Answers the whole cart.
	 */
	static JsonElement addToCart(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject product = product(api, c.get("uuid"));
		int number = c.number("number", 0);
		if (number < 1) {
			throw new Api.Failure("Choose how many you want");
		}
		String attrId = "";
		String attr = "";
		String price = Store.text(product, "price");
		int stock = Integer.MAX_VALUE;
		if (product.has("attr_list") && product.getAsJsonArray("attr_list").size() > 0) {
			JsonObject[] chosen = choices(product, c.get("attrid"));
			List<String> ids = new ArrayList<>();
			List<String> texts = new ArrayList<>();
			JsonArray groups = product.getAsJsonArray("attr_list");
			for (int i = 0; i < chosen.length; i++) {
				ids.add(Store.text(chosen[i], "id"));
				texts.add(Store.text(groups.get(i).getAsJsonObject(), "attr_name") + ": " + Store.text(chosen[i], "name"));
			}
			attrId = String.join("_", ids);
			attr = String.join(", ", texts);
			price = Store.text(chosen[0], "attr_price");
			stock = Integer.parseInt(Store.text(chosen[0], "attr_stock") == null ? "0" : Store.text(chosen[0], "attr_stock"));
		}
		String uuid = Store.text(product, "uuid");
		String key = attrId;
		JsonObject line = cart(api, uid).stream()
				.filter(l -> uuid.equals(Store.text(l, "uuid")) && key.equals(Store.text(l, "attr_id"))).findFirst().orElse(null);
		int total = number + (line == null ? 0 : Integer.parseInt(Store.text(line, "num")));
		if (total > stock) {
			throw new Api.Failure(stock == 0 ? "Sold out" : "Only " + stock + " left");
		}
		if (line == null) {
			line = new JsonObject();
			line.addProperty("uid", uid);
			line.addProperty("item_id", Store.text(product, "id"));
			line.addProperty("uuid", uuid);
			line.add("title", product.get("title"));
			line.add("img", product.get("thumb"));
			line.addProperty("attr", attr);
			line.addProperty("attr_id", attrId);
			line.addProperty("price", price);
			api.store.insert("cart", line);
			line.addProperty("uuid_str", "c" + Store.text(line, "id"));
		}
		line.addProperty("num", String.valueOf(total));
		return list(cart(api, uid));
	}

	/** The chosen value of each group, from "id_id"; every group needs one, and sold-out firsts are refused. */
	private static JsonObject[] choices(JsonObject product, String attrId) {
		JsonArray groups = product.getAsJsonArray("attr_list");
		String[] ids = attrId == null ? new String[0] : attrId.split("_");
		if (ids.length != groups.size()) {
			throw new Api.Failure("Please choose every option");
		}
		JsonObject[] chosen = new JsonObject[ids.length];
		for (int i = 0; i < ids.length; i++) {
			for (JsonElement value : groups.get(i).getAsJsonObject().getAsJsonArray("attr_value")) {
				if (ids[i].equals(Store.text(value.getAsJsonObject(), "id"))) {
					chosen[i] = value.getAsJsonObject();
				}
			}
			if (chosen[i] == null) {
				throw new Api.Failure("Please choose every option");
			}
		}
		return chosen;
	}

	/** Sets a row's quantity (uuidstr, number); reduceCartNum with 0 takes the row out. */
	static JsonElement cartNum(Api api, Api.Call c, boolean mayDelete) {
		String uid = user(c);
		String key = c.get("uuidstr");
		JsonObject line = cart(api, uid).stream().filter(l -> key != null && key.equals(Store.text(l, "uuid_str"))).findFirst()
				.orElseThrow(() -> new Api.Failure("This product is no longer in your cart"));
		int number = c.number("number", -1);
		if (number == 0 && mayDelete) {
			api.store.delete("cart", l -> l == line);
		} else if (number < 1) {
			throw new Api.Failure("Choose how many you want");
		} else {
			line.addProperty("num", String.valueOf(number));
		}
		return null;
	}

	// ---- orders

	/**
	 * Makes an unpaid order (status "1") from cart rows (item_cartid "1,2", which leave the cart) or from one
	 * product (uuid; mystery=1 for a mystery gift, type "3"), sent to the given address, for the buyer
	 * (is_sendme "1", the default) or a friend ("0"). Answers the order's uuid.
	 */
	static JsonElement orderCartSave(Api api, Api.Call c) {
		String uid = user(c);
		for (String field : new String[] {"address_name", "address_mobile", "province", "city", "area", "street"}) {
			if (c.get(field) == null || c.get(field).trim().isEmpty()) {
				throw new Api.Failure("Please give the address the gift goes to");
			}
		}
		JsonArray items = new JsonArray();
		List<JsonObject> lines = new ArrayList<>();
		String cartIds = c.get("item_cartid") == null ? "" : c.get("item_cartid");
		boolean mystery = false;
		if (!cartIds.isEmpty()) {
			List<String> ids = Arrays.asList(cartIds.split(","));
			lines = cart(api, uid).stream().filter(l -> ids.contains(Store.text(l, "id"))).collect(java.util.stream.Collectors.toList());
			if (lines.size() != ids.size()) {
				throw new Api.Failure("Some products are no longer in your cart");
			}
			for (JsonObject line : lines) {
				JsonObject product = product(api, Store.text(line, "uuid"));
				items.add(item(line, product));
			}
		} else if (c.get("uuid") != null) {
			JsonObject product = product(api, c.get("uuid"));
			mystery = "1".equals(c.get("mystery"));
			JsonObject line = new JsonObject();
			line.addProperty("num", "1");
			line.add("price", product.get("price"));
			line.addProperty("attr", "");
			line.addProperty("attr_id", "");
			if (product.has("attr_list")) {
				// one piece of the first choice in stock in each group
				List<String> ids = new ArrayList<>();
				List<String> texts = new ArrayList<>();
				for (JsonElement group : product.getAsJsonArray("attr_list")) {
					JsonObject value = null;
					for (JsonElement v : group.getAsJsonObject().getAsJsonArray("attr_value")) {
						String stock = Store.text(v.getAsJsonObject(), "attr_stock");
						if (value == null && (ids.size() > 0 || stock != null && !"0".equals(stock))) {
							value = v.getAsJsonObject();
						}
					}
					if (value == null) {
						throw new Api.Failure("Sold out");
					}
					ids.add(Store.text(value, "id"));
					texts.add(Store.text(group.getAsJsonObject(), "attr_name") + ": " + Store.text(value, "name"));
				}
				line.addProperty("attr", String.join(", ", texts));
				line.addProperty("attr_id", String.join("_", ids));
			}
			items.add(item(line, product));
		} else {
			throw new Api.Failure("There is nothing to order");
		}
		double money = 0;
		for (JsonElement item : items) {
			money += Integer.parseInt(Store.text(item.getAsJsonObject(), "num")) * Double.parseDouble(Store.text(item.getAsJsonObject(), "price"));
		}
		JsonObject buyer = api.store.find("users", "id", uid);
		String nickname = buyer == null ? "" : Store.text(buyer, "nickname");
		JsonObject order = new JsonObject();
		api.store.insert("orders", order);
		String uuid = now() + Store.text(order, "id");
		order.addProperty("uuid", uuid);
		order.addProperty("uid", uid);
		order.addProperty("add_time", now());
		order.addProperty("status", "1");
		order.addProperty("money", String.format(java.util.Locale.ROOT, "%.2f", money));
		order.addProperty("type", mystery ? "3" : "2");
		order.addProperty("remark", "");
		order.addProperty("audio", "");
		order.addProperty("is_sendme", "0".equals(c.get("is_sendme")) ? "0" : "1");
		order.addProperty("receiver_name", c.get("address_name"));
		order.addProperty("receiver_mobile", c.get("address_mobile"));
		order.addProperty("receiver_province", c.get("province"));
		order.addProperty("receiver_city", c.get("city"));
		order.addProperty("receiver_area", c.get("area"));
		order.addProperty("receiver_address", c.get("street"));
		order.addProperty("company_code", "");
		order.addProperty("delivery_code", "");
		List<String> titles = new ArrayList<>();
		for (JsonElement item : items) {
			titles.add(Store.text(item.getAsJsonObject(), "title"));
		}
		order.addProperty("item_attr", items.size() == 1 ? Store.text(items.get(0).getAsJsonObject(), "attr") : "");
		order.addProperty("sharetitle", nickname + " sent you a gift");
		order.addProperty("sharecontent", mystery ? "A mystery gift is on its way to you." : String.join(", ", titles));
		order.addProperty("shareurl", "http://m.shop.example/gift.html?order=" + uuid);
		order.addProperty("shareimg", mystery ? Store.text(api.store.object("mystery_card"), "thumb")
				: Store.text(items.get(0).getAsJsonObject(), "thumb"));
		JsonObject user = new JsonObject();
		user.addProperty("nickname", nickname);
		user.addProperty("avatar", buyer == null ? "" : Store.text(buyer, "avatar"));
		user.addProperty("remark", "");
		order.add("user", user);
		order.add("item", items);
		for (JsonObject line : lines) {
			api.store.delete("cart", l -> l == line);
		}
		return new JsonPrimitive(uuid);
	}

	/** An order line (OrderProduct) from a cart row or a one-piece line. */
	private static JsonObject item(JsonObject line, JsonObject product) {
		JsonObject item = new JsonObject();
		item.addProperty("id", Store.text(line, "id") == null ? Store.text(product, "id") : Store.text(line, "id"));
		item.add("uuid", product.get("uuid"));
		item.add("item_id", product.get("id"));
		item.addProperty("uuid_str", Store.text(line, "uuid_str") == null ? "" : Store.text(line, "uuid_str"));
		item.add("title", product.get("title"));
		item.add("thumb", product.get("thumb"));
		item.add("img", product.get("thumb"));
		item.add("intro", product.get("intro"));
		item.add("site_id", product.get("site_id"));
		item.add("price", line.get("price"));
		item.add("num", line.get("num"));
		item.add("attr", line.get("attr"));
		item.add("attr_id", line.get("attr_id"));
		item.add("name", line.get("attr"));
		item.addProperty("userId", Store.text(line, "uid") == null ? "" : Store.text(line, "uid"));
		return item;
	}

	/**
	 * The payment providers' notify (server to server, no session): out_trade_no = the order's uuid,
	 * trade_status TRADE_SUCCESS, total_fee. The Alipay and WeChat stand-ins send it when they answer paid.
	 */
	static JsonElement payNotify(Api api, Api.Call c) {
		JsonObject order = api.store.find("orders", "uuid", c.get("out_trade_no"));
		if (order == null) {
			throw new Api.Failure("No such order");
		}
		if (c.get("total_fee") != null && Math.abs(Double.parseDouble(c.get("total_fee")) - Double.parseDouble(Store.text(order, "money"))) > 0.005) {
			throw new Api.Failure("The amount does not match the order");
		}
		if ("TRADE_SUCCESS".equals(c.get("trade_status")) && "1".equals(Store.text(order, "status"))) {
			order.addProperty("status", "4");
			order.addProperty("pay_time", now());
			order.addProperty("pay_type", c.get("pay_type") == null ? "alipay" : c.get("pay_type"));
		}
		return null;
	}

	/** The greeting card of one of the user's orders: its text and the file name of its recording. */
	static JsonElement setRemark(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject order = api.store.find("orders", "uuid", c.get("uuid"));
		if (order == null || !uid.equals(Store.text(order, "uid"))) {
			throw new Api.Failure("No such order");
		}
		if (c.get("remark") != null) {
			order.addProperty("remark", c.get("remark"));
		}
		if (c.get("audio") != null) {
			order.addProperty("audio", AUDIO_URL + c.get("audio"));
		}
		return null;
	}
}
