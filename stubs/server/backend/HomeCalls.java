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
		calls.put("Socketv2/articleInfo", HomeCalls::articleInfo);
		calls.put("Socketv2/likeArticle", HomeCalls::likeArticle);
		calls.put("Socketv2/articlecommentList", HomeCalls::commentList);
		calls.put("Socketv2/addArticlecomment", HomeCalls::addComment);
	}

	static JsonObject article(Api api, String id) {
		JsonObject article = api.store.find("articles", "id", id);
		if (article == null) {
			throw new Api.Failure("This article is gone");
		}
		return article;
	}

	/** A list row: the article without its body blocks. */
	static JsonObject row(JsonObject article) {
		JsonObject row = article.deepCopy();
		row.remove("content");
		return row;
	}

	/**
	 * The article with whether the caller likes it, its share page and its blocks; a product block
	 * ("4", seeded as its uuid) carries the product as the shop holds it now.
	 */
	static JsonElement articleInfo(Api api, Api.Call c) {
		JsonObject article = article(api, c.get("id"));
		JsonObject detail = row(article);
		detail.addProperty("is_like", c.uid != null && !likes(api, c.uid, c.get("id")).isEmpty());
		detail.addProperty("share_url", "http://m.shop.example/article.html?id=" + Store.text(article, "id"));
		JsonArray content = new JsonArray();
		if (article.has("content")) {
			for (JsonElement block : article.getAsJsonArray("content")) {
				JsonObject copy = block.getAsJsonObject().deepCopy();
				if ("4".equals(Store.text(copy, "type"))) {
					copy.add("data", product(api, Store.text(copy, "uuid")));
				}
				content.add(copy);
			}
		}
		detail.add("content", content);
		return detail;
	}

	/**
	 * A product as an article shows it; one the shop no longer sells (table delisted_products: uuid, title,
	 * intro, price, mprice) carries the same fields, delisted (isdel 1).
	 */
	static JsonObject product(Api api, String uuid) {
		JsonObject product = api.store.find("products", "uuid", uuid);
		JsonObject data = new JsonObject();
		data.addProperty("uuid", uuid);
		JsonObject shown = product != null ? product : api.store.find("delisted_products", "uuid", uuid);
		for (String field : new String[] {"title", "intro", "price", "mprice"}) {
			data.addProperty(field, shown == null ? null : Store.text(shown, field));
		}
		if (product == null) {
			data.addProperty("isdel", "1");
			return data;
		}
		data.addProperty("isdel", product.has("isdel") ? Store.text(product, "isdel") : "0");
		// the shop's rule: the first attribute group holds the stock; without attributes there is no limit
		int stock = 999;
		if (product.has("goods_stock")) {
			stock = Integer.parseInt(Store.text(product, "goods_stock"));
		} else if (product.has("attr_list") && product.getAsJsonArray("attr_list").size() > 0) {
			stock = 0;
			for (JsonElement value : product.getAsJsonArray("attr_list").get(0).getAsJsonObject().getAsJsonArray("attr_value")) {
				String n = Store.text(value.getAsJsonObject(), "attr_stock");
				stock += n == null ? 0 : Integer.parseInt(n);
			}
		}
		data.addProperty("goods_stock", String.valueOf(stock));
		return data;
	}

	static List<JsonObject> likes(Api api, String uid, String articleId) {
		return api.store.rows("article_likes", l -> uid.equals(Store.text(l, "uid")) && articleId.equals(Store.text(l, "article_id")));
	}

	/** A user likes an article once; answers the article's id and new like count. */
	static JsonElement likeArticle(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject article = article(api, c.get("id"));
		String id = Store.text(article, "id");
		if (!likes(api, uid, id).isEmpty()) {
			throw new Api.Failure("You already like this article");
		}
		JsonObject like = new JsonObject();
		like.addProperty("uid", uid);
		like.addProperty("article_id", id);
		api.store.insert("article_likes", like);
		String likes = Store.text(article, "likes");
		article.addProperty("likes", String.valueOf((likes == null ? 0 : Integer.parseInt(likes)) + 1));
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		answer.addProperty("likes", Store.text(article, "likes"));
		return answer;
	}

	/** An article's comments, the newest first, paged. */
	static JsonElement commentList(Api api, Api.Call c) {
		String id = Store.text(article(api, c.get("article_id")), "id");
		List<JsonObject> rows = api.store.rows("comments", r -> id.equals(Store.text(r, "article_id")));
		// the later of two in the same second comes first
		java.util.Collections.reverse(rows);
		rows.sort((x, y) -> Long.compare(Long.parseLong(Store.text(y, "add_time")), Long.parseLong(Store.text(x, "add_time"))));
		return page(c, rows);
	}

	/** A comment by the caller, with the name and avatar the user has now. */
	static JsonElement addComment(Api api, Api.Call c) {
		String uid = user(c);
		String id = Store.text(article(api, c.get("article_id")), "id");
		String info = c.get("info") == null ? "" : c.get("info").trim();
		if (info.isEmpty()) {
			throw new Api.Failure("Please write a comment");
		}
		JsonObject user = api.store.find("users", "id", uid);
		JsonObject comment = new JsonObject();
		comment.addProperty("article_id", id);
		comment.addProperty("uid", uid);
		comment.addProperty("uname", user == null ? "" : Store.text(user, "nickname"));
		comment.addProperty("avatar", user == null ? "" : Store.text(user, "avatar"));
		comment.addProperty("info", info);
		comment.addProperty("add_time", now());
		api.store.insert("comments", comment);
		return null;
	}

	static JsonElement articleList(Api api, Api.Call c) {
		String first = Store.text(api.store.rows("categories").get(0), "id");
		String cate = c.get("cate_id");
		return page(c, api.store.rows("articles", a ->
				(cate == null || cate.equals(first) || cate.equals(Store.text(a, "cate_id")))
				&& (!"1".equals(c.get("recommend")) || "1".equals(Store.text(a, "recommend")))
				&& (c.get("spec_id") == null || c.get("spec_id").equals(Store.text(a, "spec_id")))
				&& (c.get("channel_id") == null || c.get("channel_id").equals(Store.text(a, "channel_id"))))
				.stream().map(HomeCalls::row).collect(java.util.stream.Collectors.toList()));
	}
}
