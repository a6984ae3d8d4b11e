// Backend stand-in: the in-memory state, loaded from the seed file at start.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Named tables of JSON rows; every change the calls make stays here for the server's life. */
public class Store {

	private final JsonObject tables;
	private int nextId = 1000;
	/** msession -> user id */
	final Map<String, String> sessions = new HashMap<>();
	/** telcode+mobile -> the last code sent */
	final Map<String, String> smsCodes = new HashMap<>();

	private Store(JsonObject tables) {
		this.tables = tables;
	}

	/** Every seed*.json in the folder, one per area, merged into one set of tables. */
	static Store load(String dir) throws IOException {
		JsonObject tables = new JsonObject();
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get(dir))) {
			for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
				if (file.getFileName().toString().matches("seed.*\\.json")) {
					String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> tables.add(e.getKey(), e.getValue()));
				}
			}
		}
		return new Store(tables);
	}

	JsonObject object(String name) {
		return tables.getAsJsonObject(name);
	}

	synchronized List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
		List<JsonObject> rows = new ArrayList<>();
		if (!tables.has(table)) {
			tables.add(table, new JsonArray());
		}
		for (JsonElement row : tables.getAsJsonArray(table)) {
			if (filter.test(row.getAsJsonObject())) {
				rows.add(row.getAsJsonObject());
			}
		}
		return rows;
	}

	List<JsonObject> rows(String table) {
		return rows(table, row -> true);
	}

	JsonObject find(String table, String field, String value) {
		List<JsonObject> rows = rows(table, row -> value != null && value.equals(text(row, field)));
		return rows.isEmpty() ? null : rows.get(0);
	}

	synchronized JsonObject insert(String table, JsonObject row) {
		if (!row.has("id")) {
			row.addProperty("id", String.valueOf(nextId++));
		}
		rows(table, r -> false);
		tables.getAsJsonArray(table).add(row);
		return row;
	}

	synchronized void delete(String table, Predicate<JsonObject> filter) {
		JsonArray rows = tables.getAsJsonArray(table);
		if (rows != null) {
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (filter.test(rows.get(i).getAsJsonObject())) {
					rows.remove(i);
				}
			}
		}
	}

	/** The first row or object, at any depth, with a field whose value is the given text (a page that the seed links to). */
	synchronized JsonObject linking(String value) {
		return linking(tables, value);
	}

	private static JsonObject linking(JsonElement element, String value) {
		if (element.isJsonArray()) {
			for (JsonElement item : element.getAsJsonArray()) {
				JsonObject found = linking(item, value);
				if (found != null) {
					return found;
				}
			}
		} else if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
				if (field.getValue().isJsonPrimitive() && value.equals(field.getValue().getAsString())) {
					return element.getAsJsonObject();
				}
				JsonObject found = linking(field.getValue(), value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(JsonObject row, String field) {
		JsonElement value = row.get(field);
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}
}
