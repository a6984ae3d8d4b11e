// Backend stand-in: the channel calls (channels, follows, channel comments and the replies to them).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import static backend.Api.now;
import static backend.Api.page;
import static backend.Api.user;

/**
 * Tables: channels (seed), follows {uid, channel_id, add_time}, channel_comments {id, channel_id, pid, uid,
 * uname, avatar, info, add_time, isadmin, status, isdel, read}. A reply's read is "1" until the author of the
 * comment it answers opens that channel (MsgReviewActivity's tap opens it by id, through channel/info).
 */
class ChannelCalls {

	static void register(Map<String, BiFunction<Api, Api.Call, JsonElement>> calls) {
		calls.put("channel/channelList", ChannelCalls::channelList);
		calls.put("channel/followList", ChannelCalls::followList);
		calls.put("channel/info", ChannelCalls::info);
		calls.put("channel/follow", ChannelCalls::follow);
		calls.put("channel/unfollow", ChannelCalls::unfollow);
		calls.put("channel/commentList", ChannelCalls::commentList);
		calls.put("channel/sendComment", ChannelCalls::sendComment);
		calls.put("channel/deleteComment", ChannelCalls::deleteComment);
		calls.put("channel/myComments", ChannelCalls::myComments);
		calls.put("channel/hasMsg", ChannelCalls::hasMsg);
	}

	// ---- channels and follows

	/** Paged channels; keywords keeps those whose name contains them. */
	static JsonElement channelList(Api api, Api.Call c) {
		String keywords = c.get("keywords") == null ? "" : c.get("keywords").trim().toLowerCase(Locale.ROOT);
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject ch : api.store.rows("channels", ch -> Store.text(ch, "name").toLowerCase(Locale.ROOT).contains(keywords))) {
			rows.add(channel(api, c, ch));
		}
		return page(c, rows);
	}

	/** The user's followed channels, newest article first, each with its latest article (ChannelCareInfo). */
	static JsonElement followList(Api api, Api.Call c) {
		String uid = user(c);
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject follow : api.store.rows("follows", f -> uid.equals(Store.text(f, "uid")))) {
			JsonObject ch = api.store.find("channels", "id", Store.text(follow, "channel_id"));
			if (ch == null) {
				continue;
			}
			JsonObject care = new JsonObject();
			for (String field : new String[] {"id", "name", "logo", "img", "slogan"}) {
				care.add(field, ch.get(field));
			}
			String id = Store.text(ch, "id");
			care.addProperty("comment_count", String.valueOf(comments(api, id).size()));
			care.addProperty("article_count", String.valueOf(articles(api, id).size()));
			JsonObject latest = articles(api, id).stream().max(Comparator.comparingLong(a -> seconds(a))).orElse(null);
			if (latest != null) {
				JsonObject article = new JsonObject();
				for (String field : new String[] {"id", "title", "img", "likes", "add_time"}) {
					article.add(field, latest.get(field));
				}
				care.add("article", article);
				care.add("article_time", latest.get("add_time"));
			}
			rows.add(care);
		}
		rows.sort(Comparator.comparingLong((JsonObject care) -> care.has("article_time") ? seconds(care.get("article_time").getAsString()) : 0).reversed());
		return page(c, rows);
	}

	/** One channel; opening it marks the replies there to the user's comments as read. */
	static JsonElement info(Api api, Api.Call c) {
		JsonObject ch = existing(api, c.get("channel_id"));
		if (c.uid != null) {
			for (JsonObject reply : replies(api, c.uid)) {
				if (Store.text(ch, "id").equals(Store.text(reply, "channel_id"))) {
					reply.addProperty("read", "0");
				}
			}
		}
		return channel(api, c, ch);
	}

	static JsonElement follow(Api api, Api.Call c) {
		String uid = user(c);
		String id = Store.text(existing(api, c.get("channel_id")), "id");
		if (followed(api, uid, id)) {
			throw new Api.Failure("You already follow this channel");
		}
		JsonObject follow = new JsonObject();
		follow.addProperty("uid", uid);
		follow.addProperty("channel_id", id);
		follow.addProperty("add_time", now());
		api.store.insert("follows", follow);
		return null;
	}

	static JsonElement unfollow(Api api, Api.Call c) {
		String uid = user(c);
		String id = Store.text(existing(api, c.get("channel_id")), "id");
		if (!followed(api, uid, id)) {
			throw new Api.Failure("You do not follow this channel");
		}
		api.store.delete("follows", f -> uid.equals(Store.text(f, "uid")) && id.equals(Store.text(f, "channel_id")));
		return null;
	}

	// ---- comments

	/** A channel's comments, newest first, each reply with the comment it answers as parent. */
	static JsonElement commentList(Api api, Api.Call c) {
		String id = Store.text(existing(api, c.get("channel_id")), "id");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject comment : comments(api, id)) {
			rows.add(comment(api, comment, true));
		}
		rows.sort(NEWEST_FIRST);
		return page(c, rows);
	}

	static JsonElement sendComment(Api api, Api.Call c) {
		String uid = user(c);
		String id = Store.text(existing(api, c.get("channel_id")), "id");
		String info = c.get("info") == null ? "" : c.get("info").trim();
		if (info.isEmpty()) {
			throw new Api.Failure("Please write something first");
		}
		String pid = c.get("pid") == null || c.get("pid").isEmpty() ? "0" : c.get("pid");
		JsonObject parent = api.store.find("channel_comments", "id", pid);
		if (!"0".equals(pid) && (parent == null || !id.equals(Store.text(parent, "channel_id")))) {
			throw new Api.Failure("That comment no longer exists");
		}
		JsonObject comment = new JsonObject();
		comment.addProperty("channel_id", id);
		comment.addProperty("pid", pid);
		comment.addProperty("uid", uid);
		comment.addProperty("info", info);
		comment.addProperty("add_time", now());
		comment.addProperty("status", "1");
		comment.addProperty("isadmin", "0");
		comment.addProperty("isdel", "0");
		comment.addProperty("read", parent != null && !uid.equals(Store.text(parent, "uid")) ? "1" : "0");
		return comment(api, api.store.insert("channel_comments", comment), true);
	}

	/** Only the author may delete a comment; the replies to it stay, without their parent. */
	static JsonElement deleteComment(Api api, Api.Call c) {
		String uid = user(c);
		JsonObject comment = api.store.find("channel_comments", "id", c.get("comment_id"));
		if (comment == null) {
			throw new Api.Failure("That comment no longer exists");
		}
		if (!uid.equals(Store.text(comment, "uid"))) {
			throw new Api.Failure("You can only delete your own comments");
		}
		api.store.delete("channel_comments", row -> row == comment);
		return null;
	}

	/** Other users' replies to the user's comments, newest first, with the user's comment as parent. */
	static JsonElement myComments(Api api, Api.Call c) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject reply : replies(api, user(c))) {
			rows.add(comment(api, reply, true));
		}
		rows.sort(NEWEST_FIRST);
		return page(c, rows);
	}

	/** The number of unread replies to the user's comments (Mine's bell badge). */
	static JsonElement hasMsg(Api api, Api.Call c) {
		return new JsonPrimitive(replies(api, user(c)).stream().filter(r -> "1".equals(Store.text(r, "read"))).count());
	}

	// ---- computed fields

	/** A copy of a channel row with its follower count, the caller's follow flag and its counts. */
	private static JsonObject channel(Api api, Api.Call c, JsonObject row) {
		JsonObject ch = row.deepCopy();
		String id = Store.text(ch, "id");
		ch.addProperty("follows", String.valueOf(api.store.rows("follows", f -> id.equals(Store.text(f, "channel_id"))).size()));
		ch.addProperty("isfollow", c.uid != null && followed(api, c.uid, id) ? "1" : "0");
		ch.addProperty("comment_count", String.valueOf(comments(api, id).size()));
		ch.addProperty("article_count", String.valueOf(articles(api, id).size()));
		return ch;
	}

	/** A copy of a comment with its author's current name and avatar, and (once) the comment it answers. */
	private static JsonObject comment(Api api, JsonObject row, boolean withParent) {
		JsonObject comment = row.deepCopy();
		JsonObject author = api.store.find("users", "id", Store.text(row, "uid"));
		if (author != null) {
			comment.add("uname", author.get("nickname"));
			comment.add("avatar", author.get("avatar"));
		}
		JsonObject parent = api.store.find("channel_comments", "id", Store.text(row, "pid"));
		if (withParent && parent != null) {
			comment.add("parent", comment(api, parent, false));
		}
		return comment;
	}

	private static JsonObject existing(Api api, String channelId) {
		JsonObject ch = api.store.find("channels", "id", channelId);
		if (ch == null) {
			throw new Api.Failure("No such channel");
		}
		return ch;
	}

	private static boolean followed(Api api, String uid, String channelId) {
		return !api.store.rows("follows", f -> uid.equals(Store.text(f, "uid")) && channelId.equals(Store.text(f, "channel_id"))).isEmpty();
	}

	private static List<JsonObject> comments(Api api, String channelId) {
		return api.store.rows("channel_comments", row -> channelId.equals(Store.text(row, "channel_id")));
	}

	/** The articles of a channel (home's table). */
	private static List<JsonObject> articles(Api api, String channelId) {
		return api.store.rows("articles", a -> channelId.equals(Store.text(a, "channel_id")));
	}

	/** Replies by others to the comments that uid wrote. */
	private static List<JsonObject> replies(Api api, String uid) {
		return api.store.rows("channel_comments", row -> {
			JsonObject parent = api.store.find("channel_comments", "id", Store.text(row, "pid"));
			return parent != null && uid.equals(Store.text(parent, "uid")) && !uid.equals(Store.text(row, "uid"));
		});
	}

	/** By add_time, then by id (later ids were written later), newest first. */
	private static final Comparator<JsonObject> NEWEST_FIRST = Comparator.comparingLong((JsonObject row) -> seconds(row))
			.thenComparingLong(row -> seconds(Store.text(row, "id"))).reversed();

	private static long seconds(JsonObject row) {
		return seconds(Store.text(row, "add_time"));
	}

	private static long seconds(String time) {
		try {
			return Long.parseLong(time);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
