// Backend stand-in: the order calls (sent and received gifts, refunds, logistics, likes list).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static backend.Api.page;
import static backend.Api.user;

/**
 * Table orders: OrderDetail rows plus uid (buyer) and to_uid (recipient, when known; a gift to oneself has
 * is_sendme "1"); seeded in seed-orders.json, added by ShopCalls' Gift/orderCartSave. The app keys an order by
 * its uuid. Status codes, as the app shows them:
 * 1 unpaid: "Unpaid" tab (OrderListFragment sends "1"): pay now, or cancel (Gift/delOrder removes it).
 * 2 paid, not yet sent on; 3 shipped (NewOrderAdapter): send the card again, or request a refund; no tab asks
 * for them.
 * 4, 5 paid, waiting for delivery (ShopCalls' Gift/payNotify gives 4): "To be delivered" tab ("5|4"),
 * request a refund; in the received list (MyGiftActivity, tomy=1 "4|5|6|7") "Waiting for delivery".
 * 6 shipped, awaiting the recipient's signature: "To be signed" tab, logistics; received list: logistics
 * and sign (Gift/confirmOrder, also from a timeline post, moves it to 7).
 * 7 signed for: "Signed" tab, logistics; received list "Signed for".
 * 8 refund requested (Gift/orderRefund, from 2 to 5); 9 refunded: RefundActivity ("8|9").
 * Table likes {uid, item_id (product id or uuid), add_time}: ShopCalls' Item/like writes it; Item/getUserlikes lists it.
 * Table couriers {code, name}: the names on the logistics page.
 */
class OrderCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("Gift/orders", OrderCalls::orders);
		calls.put("Gift/delOrder", OrderCalls::delOrder);
		calls.put("Gift/orderRefund", OrderCalls::orderRefund);
		calls.put("Gift/confirmOrder", OrderCalls::confirmOrder);
		calls.put("Item/getUserlikes", OrderCalls::userLikes);
	}

	/** The user's orders (tomy=1: the ones sent to the user) with a status in the "|"-joined set, newest first. */
	static JsonElement orders(Api api, Api.Call c) {
		String uid = user(c);
		boolean tomy = "1".equals(c.get("tomy"));
		String status = c.get("status") == null ? "" : c.get("status").replaceAll("(?i)%7C", "|");
		List<String> statuses = Arrays.asList(status.split("\\|"));
		List<JsonObject> rows = api.store.rows("orders", o -> uid.equals(tomy ? recipient(o) : Store.text(o, "uid"))
				&& (status.isEmpty() || statuses.contains(Store.text(o, "status"))));
		rows.sort((a, b) -> Long.compare(time(b), time(a)));
		List<JsonObject> answers = new ArrayList<>();
		for (JsonObject order : rows) {
			JsonObject answer = order.deepCopy();
			// the other side of the order: the sender of a received gift, the recipient of a sent one
			answer.add("user", person(api, uid, tomy ? Store.text(order, "uid") : recipient(order), Store.text(order, "receiver_name")));
			if (!answer.has("type")) {
				answer.addProperty("type", "2");
			}
			if (!answer.has("is_sendme")) {
				answer.addProperty("is_sendme", "0");
			}
			if (!answer.has("item")) {
				answer.add("item", new JsonArray());
			}
			answers.add(answer);
		}
		return page(c, answers);
	}

	/** The user an order goes to: to_uid, or the buyer when it is a gift to oneself (is_sendme "1"). */
	private static String recipient(JsonObject order) {
		String to = Store.text(order, "to_uid");
		return to != null && !to.isEmpty() ? to : "1".equals(Store.text(order, "is_sendme")) ? Store.text(order, "uid") : null;
	}

	/** OrderDetail.User: avatar and nickname of a known user (msg's people too), with the viewer's remark for them. */
	private static JsonObject person(Api api, String viewer, String uid, String otherwise) {
		JsonObject row = uid == null || uid.isEmpty() ? null : api.store.find("users", "id", uid);
		if (row == null && uid != null && !uid.isEmpty()) {
			row = api.store.find("people", "id", uid);
		}
		List<JsonObject> masks = api.store.rows("masks", m -> viewer.equals(Store.text(m, "uid")) && uid != null && uid.equals(Store.text(m, "target")));
		JsonObject person = new JsonObject();
		person.addProperty("avatar", row == null ? "" : Store.text(row, "avatar"));
		person.addProperty("nickname", row == null ? otherwise : Store.text(row, "nickname"));
		person.addProperty("remark", masks.isEmpty() ? "" : Store.text(masks.get(0), "mask"));
		return person;
	}

	/** One of the user's orders (as buyer, or as its recipient) by uuid, in one of the given statuses. */
	private static JsonObject order(Api api, Api.Call c, boolean received, String what, String... statuses) {
		String uid = user(c);
		JsonObject order = api.store.find("orders", "uuid", c.get("uuid"));
		if (order == null || !uid.equals(received ? recipient(order) : Store.text(order, "uid"))) {
			throw new Api.Failure("No such order");
		}
		if (!Arrays.asList(statuses).contains(Store.text(order, "status"))) {
			throw new Api.Failure("This order cannot be " + what + " now");
		}
		return order;
	}

	/** Cancels an unpaid order: it is removed. */
	static JsonElement delOrder(Api api, Api.Call c) {
		JsonObject order = order(api, c, false, "cancelled", "1");
		api.store.delete("orders", o -> o == order);
		return null;
	}

	/** A paid order that is not yet awaiting a signature (2 to 5) moves to 8, refund requested. */
	static JsonElement orderRefund(Api api, Api.Call c) {
		JsonObject order = order(api, c, false, "refunded", "2", "3", "4", "5");
		order.addProperty("status", "8");
		order.addProperty("refund_time", Api.now());
		return null;
	}

	/** The recipient signs for a shipped gift (6 moves to 7). */
	static JsonElement confirmOrder(Api api, Api.Call c) {
		JsonObject order = order(api, c, true, "signed for", "6");
		order.addProperty("status", "7");
		order.addProperty("sign_time", Api.now());
		return null;
	}

	/** The products the user likes, the last liked first, as RecommandProduct rows. */
	static JsonElement userLikes(Api api, Api.Call c) {
		String uid = user(c);
		List<JsonObject> likes = api.store.rows("likes", l -> uid.equals(Store.text(l, "uid")));
		Collections.reverse(likes);
		likes.sort((a, b) -> Long.compare(time(b), time(a)));
		List<JsonObject> products = new ArrayList<>();
		for (JsonObject like : likes) {
			String item = Store.text(like, "item_id");
			List<JsonObject> found = api.store.rows("products", p -> item.equals(Store.text(p, "uuid")) || item.equals(Store.text(p, "id")));
			if (!found.isEmpty()) {
				JsonObject product = new JsonObject();
				for (String field : new String[] {"id", "uuid", "title", "intro", "thumb", "price"}) {
					product.addProperty(field, Store.text(found.get(0), field));
				}
				product.addProperty("likes", api.store.rows("likes", l -> item.equals(Store.text(l, "item_id"))).size());
				product.addProperty("is_like", true);
				products.add(product);
			}
		}
		return page(c, products);
	}

	private static long time(JsonObject row) {
		String time = Store.text(row, "add_time");
		return time == null ? 0 : Long.parseLong(time);
	}

	/** The page of /api/kuaidi/get.php: where the parcel of the order with that courier and number is. */
	static String logistics(Api api, Map<String, String> params) {
		String code = params.get("code");
		String number = params.get("number");
		List<JsonObject> orders = api.store.rows("orders", o -> number != null && number.equals(Store.text(o, "delivery_code"))
				&& code != null && code.equals(Store.text(o, "company_code")));
		JsonObject courier = api.store.find("couriers", "code", code);
		StringBuilder html = new StringBuilder("<html><body><h3>")
				.append(courier == null ? code : Store.text(courier, "name")).append(' ').append(number).append("</h3>");
		if (orders.isEmpty()) {
			return html.append("<p>No tracking information for this number.</p></body></html>").toString();
		}
		JsonObject order = orders.get(0);
		String status = Store.text(order, "status");
		html.append("<p>").append("7".equals(status) ? "Delivered and signed for" : "In transit").append("</p><ul>");
		if ("7".equals(status)) {
			html.append("<li>Signed for by ").append(Store.text(order, "receiver_name")).append("</li>");
			html.append("<li>Out for delivery in ").append(Store.text(order, "receiver_city")).append("</li>");
		}
		html.append("<li>Arrived at the ").append(Store.text(order, "receiver_city")).append(" sorting centre</li>");
		html.append("<li>Picked up by the courier</li>");
		return html.append("</ul></body></html>").toString();
	}
}
