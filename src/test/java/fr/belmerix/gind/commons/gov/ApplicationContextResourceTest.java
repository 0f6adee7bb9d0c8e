/*
 * Checks that the context route, read with the password "secret", lists the configured use cases
 * with "crisis" first, and that a wrong password is answered with 401.
 */
package fr.belmerix.gind.commons.gov;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApplicationContextResourceTest extends AbstractServiceTest {

	@Test
	public void contextHoldsTheConfiguredUsecases() {
		JSONObject context = new JSONObject(ok(route("context", "secret").get()));
		assertEquals("crisis", new JSONArray(context.getString("usecases")).getJSONObject(0).getString("name"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertEquals(401, route("context", "wrong").get().getStatus());
	}
}
