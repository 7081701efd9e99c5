/*
 * Tests NetworkHelper's query encoding, its JSON member lookup, and its HTTPS GET status mapping
 * against the local server that SearchApiStandIn runs. tearDown restarts that server after every
 * test, because the GET test stops it to check the unreachable case. start() returns at once when
 * the server is already up.
 */
package com.belletro.apps.unobreakingnewsds.helps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;

import searchapi.SearchApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {
    /**
     * The URL ends with '?', so the tests append the query pairs directly.
     */
    private static final String SEARCH = "https://www.googleapis.com/customsearch/v1?";

    @After
    public void tearDown() throws Exception {
        SearchApiStandIn.start();
    }

    @Test
    public void httpQueryIsUrlEncodedAndJoined() throws Exception {
        // A space becomes '+', and '&' and '=' inside a value become %26 and %3D. The pairs are
        // joined with '&' in list order.
        assertEquals("q=river+festival&cx=a%26b%3Dc",
                NetworkHelper.getHttpQuery(Arrays.asList(new AbstractMap.SimpleEntry<>("q", "river festival"),
                        new AbstractMap.SimpleEntry<>("cx", "a&b=c"))));
    }

    @Test
    public void jsonValueThrowsWhenTheMemberIsMissing() {
        assertEquals("x", NetworkHelper.getJsonValue(new JsonParser().parse("{\"title\":\"x\"}"), "title"));
        try {
            // A missing member ends in a RuntimeException rather than a null or empty value.
            NetworkHelper.getJsonValue(new JsonParser().parse("{\"snippet\":\"x\"}"), "title");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void httpsGetGivesTheStatusOfEachOutcome() throws Exception {
        SearchApiStandIn.start();
        NetworkHelper.HttpServerResponse ok = NetworkHelper.performHttpsGet(SEARCH + "key=k&q=river", Collections.emptyMap());
        assertEquals(NetworkHelper.HttpStatus.OK, ok.getStatus());
        assertTrue(ok.getResponse().contains("\"items\""));
        // Without a key the server answers 403, which is reported as UNAUTHORIZED.
        assertEquals(NetworkHelper.HttpStatus.UNAUTHORIZED,
                NetworkHelper.performHttpsGet(SEARCH + "q=river", Collections.emptyMap()).getStatus());
        // num=11 exceeds the server's limit of 10, so it answers 400, which is reported as ERROR.
        assertEquals(NetworkHelper.HttpStatus.ERROR,
                NetworkHelper.performHttpsGet(SEARCH + "key=k&num=11", Collections.emptyMap()).getStatus());
        SearchApiStandIn.stop();
        // With the server stopped, the connection fails, giving ERROR and a null response body.
        NetworkHelper.HttpServerResponse down = NetworkHelper.performHttpsGet(SEARCH + "key=k", Collections.emptyMap());
        assertEquals(NetworkHelper.HttpStatus.ERROR, down.getStatus());
        assertNull(down.getResponse());
    }
}
