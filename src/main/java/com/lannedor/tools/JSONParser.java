/*
 * Turns server replies of the form {status, msg, data} into typed objects with Gson, using the
 * Type given at construction for the data part. The text comes either directly or from an
 * InputStream read by getString. doParse and doParseToList check the envelope and throw
 * NetReqException carrying the server status, EMPTY, or -99 for malformed input; otherwise they
 * hand data to onParse or onParseToList. isDataEmpty and parserHeadOnly are static checks on the
 * envelope alone.
 */
package com.lannedor.tools;

import android.text.TextUtils;

import com.lannedor.exception.NetReqException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser<T> {

	private String rsp = null;
	/**
	 * The Gson target type; for list parsing it must describe an ArrayList of T, since the result
	 * is cast to one without a check.
	 */
	private Type type = null;

	public JSONParser(Type type, InputStream is) {
		rsp = getString(is);
		this.type = type;
	}

	public JSONParser(Type type, String rsp) {
		this.rsp = rsp;
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<T> onParseToList(String jsonData) throws NetReqException {
		// Fields that are final, transient or static are skipped when binding JSON; serializeNulls
		// affects only output, not this parse.
		Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
						Modifier.STATIC).serializeNulls().create();
		return (ArrayList<T>) gson.fromJson(jsonData, type);
	}

	public T onParse(String jsonData) throws NetReqException {
		Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
						Modifier.STATIC).serializeNulls().create();
		return gson.fromJson(jsonData, type);
	}

	/**
	 * 解析JSON响应内容
	 * 
	 * @throws NetReqException
	 */
	public T doParse() throws NetReqException {
		try {
			JSONObject json = new JSONObject(rsp);
			// && binds before ||, so this throws when status is not 1 or data is exactly "[]". A
			// data value that is not an object makes getJSONObject throw JSONException, reported
			// as -99 "data error". With status 1 the code is EMPTY, otherwise the server status.
			if (json.getInt("status") != 1
					|| !(json.getString("data").equals("{}"))
					&& json.getString("data").equals("[]")
					&& !(json.getString("data").equals("null"))
					|| json.getJSONObject("data") == null) {
				throw new NetReqException(
						json.getInt("status") == 1 ? NetReqException.EMPTY : json
								.getInt("status"), "" + json.getString("msg"));
			}
			return onParse(json.getString("data"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new NetReqException(-99, "data error");
		} catch (JsonSyntaxException e) {
			// Gson throws this when data does not match the target type.
			throw new NetReqException(-99, "data error");
		}
	}

	/**
	 * 解析JSON响应内容
	 * 
	 * @throws NetReqException
	 */
	public ArrayList<T> doParseToList() throws NetReqException {
		try {
			JSONObject json = new JSONObject(rsp);
			// Because "[]" is never empty, the middle clause never holds. This throws for a status
			// other than 1, and getJSONArray throws JSONException (reported as -99) when data is
			// not an array.
			if (json.getInt("status") != 1
					|| !(json.getString("data").equals("{}"))
					&& json.getString("data").equals("[]")
					&& !(json.getString("data").equals("null"))
					&& TextUtils.isEmpty(json.getString("data"))
					|| json.getJSONArray("data") == null) {
				// A missing msg field makes getString throw, which turns the error into -99.
				throw new NetReqException(
						json.getInt("status") == 1 ? NetReqException.EMPTY : json
								.getInt("status"), "" + json.getString("msg"));
			}
			return onParseToList(json.getString("data"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new NetReqException(-99, "data error");
		} catch (JsonSyntaxException e) {
			throw new NetReqException(-99, "data error");
		}
	}

	/**
	 * 解析JSON响应内容 判断data是不是空的。
	 */
	public static boolean isDataEmpty(String rsp) {
		// Returns true when parsing fails, when status is not 1, or when data is exactly "[]"; any
		// other data with status 1 gives false.
		boolean ret = true;
		try {
			JSONObject json = new JSONObject(rsp);
			if (json.getInt("status") == 1) {
				if (!json.getString("data").equals("{}")
						&& json.getString("data").equals("[]")
						&& !json.getString("data").equals("null")) {
					return ret;
				}
				ret = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 解析JSON响应内容 只解析头信息
	 * 
	 * @throws NetReqException
	 */
	public static void parserHeadOnly(String rsp) throws NetReqException {
		try {
			JSONObject json = new JSONObject(rsp);
			// A status other than 1 throws with that status; a text that fails to parse or has no
			// status throws -99 "data error", as doParse does.
			if (json.getInt("status") != 1) {
				throw new NetReqException(json.getInt("status"),
						json.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new NetReqException(-99, "data error");
		} catch (JsonSyntaxException e) {
			throw new NetReqException(-99, "data error");
		}
	}

	/**
	 * 获取服务器响应内容并转换成JSON串
	 * 
	 * @param is
	 */
	public String getString(InputStream is) {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String temp;
			try {
				// Lines are joined without separators, so line breaks in the reply are dropped;
				// this method also sets the rsp field.
				while ((temp = in.readLine()) != null) {
					sb.append(temp);
				}
				rsp = new String(sb);
				// Strips one leading byte-order mark or one leading '-' before trimming
				// whitespace; for example, "-{...}" becomes "{...}".
				if (rsp != null
						&& (rsp.startsWith("\uFEFF") || rsp
								.startsWith("-"))) {
					rsp = rsp.substring(1);
				}
			} catch (IOException e) {
				// If reading fails, rsp keeps its prior value, so the constructor gets null.
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rsp != null ? rsp.trim() : null;
	}
}
