/*
 * Exercises each Requester call against a fresh BackendStub on a free HTTP port, so every test
 * starts with an empty store and ids counting from 1. items() begins a new request to /items on
 * each call, and post stores a map and returns the item echoed back with its id.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.BackendStub;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.Requester.PahtParamStep;
import com.cc.rest.client.Requester.SubPathStep;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Responses are read into raw Map, whose unchecked uses these warnings would otherwise flag.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RequesterTest {

	enum PATH implements IREST_PATH {
		ITEMS, COUNT;

		@Override
		public String getPath() {
			return name().toLowerCase();
		}
	}

	enum PARAM implements IPARAM {
		NAME, SINCE;

		@Override
		public String getStringValue() {
			return name().toLowerCase();
		}
	}

	private BackendStub backend;

	@Before
	public void start() throws Exception {
		// Port 0 picks free ports, and a new stub per test resets the items and ids.
		backend = new BackendStub(0, 0);
		ClientConfigurator.configure().noSSL();
	}

	@After
	public void stop() {
		backend.stop();
	}

	private SubPathStep items() {
		return Requester.create().endpoint("http://localhost:" + backend.httpPort()).path(PATH.ITEMS);
	}

	private Map post(String name, String since) throws Throwable {
		Map<String, String> item = new HashMap<>();
		item.put("name", name);
		item.put("since", since);
		return items().post(item).getResponseObject(Map.class);
	}

	@Test
	public void listsItemsFilteredByParams() throws Throwable {
		// Only this item matches both filters: the second has name b and the third has since
		// today, so a Date of 0 must be sent as exactly this text.
		Map first = post("a", "1970-01-01T00:00:00.000+0000");
		post("b", "1970-01-01T00:00:00.000+0000");
		post("a", "today");

		assertEquals(3, items().get(ACCEPT_TYPE.JSON).getResponseList(Map.class).size());
		List<Map> found = items().setParam(PARAM.NAME, "a").setParam(PARAM.SINCE, new Date(0)).get(ACCEPT_TYPE.JSON).getResponseList(Map.class);
		assertEquals(Collections.singletonList(first), found);
		assertTrue(items().setParam(PARAM.NAME, "c").get(ACCEPT_TYPE.JSON).getResponseList(Map.class).isEmpty());
	}

	@Test
	public void getsOneItemEmbeddedOrWhole() throws Throwable {
		Map posted = post("a", "today");

		// BackendStub answers {"item": ...}; getResponseObject unwraps that single field by
		// default, while passing true returns the whole object.
		assertEquals(posted, items().pathParam(posted.get("id")).get(ACCEPT_TYPE.JSON).getResponseObject(Map.class));
		Map whole = items().pathParam(posted.get("id")).get(ACCEPT_TYPE.JSON).getResponseObject(Map.class, true);
		assertEquals(Collections.singletonMap("item", posted), whole);
	}

	@Test
	public void getsCountValue() throws Throwable {
		post("a", "today");
		post("b", "today");
		PahtParamStep count = items().subPath(PATH.COUNT);
		items().pathParam(1); // another request, built meanwhile, keeps its own path

		assertEquals(Integer.valueOf(2), count.get(ACCEPT_TYPE.JSON).getResponseValue(Integer.class));
	}

	@Test
	public void postsWithoutBody() throws Throwable {
		Map posted = items().post().getResponseObject(Map.class);

		// With no body the stub stores an empty object, so only the assigned id remains.
		assertEquals(Collections.singleton("id"), posted.keySet());
	}

	@Test
	public void putsAndDeletes() throws Throwable {
		Map posted = post("a", "today");
		// The stub replaces the stored item with the body and sets its id from the path, so the
		// echoed item equals posted.
		posted.put("name", "b");

		assertEquals(posted, items().pathParam(posted.get("id")).put(posted).getResponseObject(Map.class));
		assertEquals(posted, items().pathParam(posted.get("id")).get(ACCEPT_TYPE.JSON).getResponseObject(Map.class));
		items().pathParam(posted.get("id")).delete(); // 204 No Content
		assertEquals(0, items().get(ACCEPT_TYPE.JSON).getResponseList(Map.class).size());
	}

	@Test
	public void prettyPrintsIndentedJson() throws Throwable {
		Map posted = post("a", "today");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			items().pathParam(posted.get("id")).get(ACCEPT_TYPE.JSON).prettyPrint();
		} finally {
			// Restored in finally so that a failing request does not leave System.out captured for
			// later tests.
			System.setOut(out);
		}
		// %n follows the platform line separator; the expected text is the whole response,
		// including its item wrapper, indented by two spaces per level.
		assertTrue(printed.toString(), printed.toString().contains(String.format("{%n  \"item\" : {%n    \"")));
	}

	@Test
	public void errorStatusThrowsRestError() throws Throwable {
		try {
			items().pathParam(99).get(ACCEPT_TYPE.JSON).getResponseObject(Map.class);
			fail("unknown id");
		} catch (CCRestException e) {
			assertEquals(404, e.getRestError().getStatus());
			// The stub builds this message from the method and path of the unknown request.
			assertEquals("Not found: GET /items/99", e.getMessage());
		}
		try {
			items().post("text");
			fail("bad body");
		} catch (CCRestException e) {
			assertEquals(400, e.getRestError().getStatus());
			// This message, rather than the one for unparsable bodies, shows that the string
			// arrives as valid JSON that is not an object.
			assertEquals("Body is not a JSON object", e.getRestError().getMessage());
		}
	}
}
