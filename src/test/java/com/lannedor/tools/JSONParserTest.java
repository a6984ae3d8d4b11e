/*
 * Feeds JSONParser envelopes of status, msg and data, and checks what doParse, doParseToList and
 * parserHeadOnly return or throw. Status 1 with data of the expected shape parses. Any other
 * status throws NetReqException carrying that status and msg. A body of the wrong shape throws one
 * that reports isEmpty or says "data error".
 */
package com.lannedor.tools;

import com.google.gson.reflect.TypeToken;
import com.lannedor.exception.NetReqException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cn.lannedor.flygift.bean.SoftInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The envelope rules every backend answer goes through. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	/**
	 * Returns the exception an object parse throws; fail always throws, so the null return is
	 * never reached.
	 */
	private static NetReqException objectFailure(String body) {
		try {
			new JSONParser<SoftInfo>(new TypeToken<SoftInfo>() {}.getType(), body).doParse();
		} catch (NetReqException e) {
			return e;
		}
		fail("parsed: " + body);
		return null;
	}

	@Test
	public void objectAnswerFillsTheBeanAndFailuresCarryTheServerStatus() throws Exception {
		SoftInfo info = new JSONParser<SoftInfo>(new TypeToken<SoftInfo>() {}.getType(),
				"{\"status\":1,\"msg\":\"\",\"data\":{\"version\":\"1.1.0\",\"mastbe\":\"0\"}}").doParse();
		assertEquals("1.1.0", info.version);

		NetReqException failure = objectFailure("{\"status\":1000,\"msg\":\"log in\"}");
		assertEquals(1000, failure.getErrorCode());
		assertEquals("log in", failure.getMessage());
	}

	@Test
	public void emptyAndBrokenObjectAnswersBothReadAsEmpty() {
		NetReqException empty = objectFailure("{\"status\":1,\"msg\":\"nothing\",\"data\":[]}");
		assertTrue(empty.isEmpty());
		assertEquals("nothing", empty.getMessage());
		// For an object type, any array in data reads as empty, even a non-empty one like [1];
		// text that is not JSON does too.
		assertTrue(objectFailure("{\"status\":1,\"msg\":\"\",\"data\":[1]}").isEmpty());
		assertTrue(objectFailure("not json").isEmpty());
	}

	@Test
	public void listAnswersAcceptAnEmptyArrayButNotAnObject() throws Exception {
		java.lang.reflect.Type type = new TypeToken<ArrayList<SoftInfo>>() {}.getType();
		assertEquals(2, new JSONParser<SoftInfo>(type, "{\"status\":1,\"msg\":\"\",\"data\":[{},{}]}").doParseToList().size());
		assertEquals(0, new JSONParser<SoftInfo>(type, "{\"status\":1,\"msg\":\"\",\"data\":[]}").doParseToList().size());
		try {
			new JSONParser<SoftInfo>(type, "{\"status\":1,\"msg\":\"\",\"data\":{}}").doParseToList();
			fail();
		} catch (NetReqException e) {
			assertEquals("data error", e.getMessage());
		}
	}

	@Test
	public void headOnlyFailsOnAStatusOtherThanOneOrABrokenAnswer() throws Exception {
		JSONParser.parserHeadOnly("{\"status\":1,\"msg\":\"\"}");
		for (String body : new String[] {"{\"status\":0,\"msg\":\"too short\"}", "not json", "{\"msg\":\"\"}"}) {
			try {
				JSONParser.parserHeadOnly(body);
				fail(body);
			} catch (NetReqException e) {
				// Bodies that start with a status field expect the server's msg; "not json" and
				// the body with no status expect "data error".
				assertEquals(body.startsWith("{\"status") ? "too short" : "data error", e.getMessage());
			}
		}
	}
}
