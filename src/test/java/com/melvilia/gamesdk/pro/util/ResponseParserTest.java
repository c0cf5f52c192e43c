package com.melvilia.gamesdk.pro.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void anyAnswerIsReadWithoutThrowingAndOnlyCodeZeroSucceeds() {
        for (String junk : new String[]{null, "", "<html>502 Bad Gateway</html>", "[1,2]", "{\"code\":", "{\"code\":\"x\"}"}) {
            assertFalse(junk, ResponseParser.isSuccess(junk));
            assertEquals(junk, 0, ResponseParser.getData(junk).length());
            assertEquals(junk, "请求失败(" + ResponseParser.getCode(junk) + ")", ResponseParser.getErrorMessage(junk));
        }
        assertTrue(ResponseParser.isSuccess("{\"code\":0,\"msg\":\"\",\"data\":[]}"));
        assertEquals(0, ResponseParser.getData("{\"code\":0,\"data\":[]}").length());
        assertEquals("t1", ResponseParser.getData("{\"code\":0,\"data\":{\"token\":\"t1\"}}").optString("token"));
        assertFalse(ResponseParser.isSuccess("{\"code\":10003,\"msg\":\"请先登录\"}"));
        assertEquals("10003", ResponseParser.getCode("{\"code\":10003,\"msg\":\"\"}"));
        assertEquals("请求失败(10003)", ResponseParser.getErrorMessage("{\"code\":10003,\"msg\":\"\"}"));
        assertEquals("请先登录", ResponseParser.getErrorMessage("{\"code\":10003,\"msg\":\"请先登录\"}"));
    }
}
