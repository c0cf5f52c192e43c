/*
 * Runs the SDK's request layer against the test server. It covers a login whose password has
 * characters with special meaning in form encoding, a member request that must carry the session
 * token, and a base address where every path fails. One callback handles both outcomes and turns
 * each into one string on a shared list, replies and errors alike, so `ResponseParser` reads both
 * the same way. `send` waits for that list to grow, which lets the tests treat the asynchronous
 * client as if it returned a value.
 */
package com.melvilia.gamesdk.pro.http;

import com.melvilia.gamesdk.SdkTestSupport;
import com.melvilia.gamesdk.pro.api.ApiClient;
import com.melvilia.gamesdk.pro.user.UserSession;
import com.melvilia.gamesdk.pro.util.PrefsHelper;
import com.melvilia.gamesdk.pro.util.ResponseParser;

import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpClientTest extends SdkTestSupport {

    /**
     * Outcomes are appended in arrival order and never removed, because `send` finds its answer by
     * position. JUnit 4 makes a new test object for each test method, so the list starts empty in
     * every test.
     */
    private final List<String> results = new ArrayList<>();

    private final HttpCallback<String> callback = new HttpCallback<String>() {
        @Override
        public void onSuccess(String result) {
            results.add(result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // An error is stored in the same parsed form as a server reply, so its code and
            // message can be read with the same helpers as a success.
            results.add(ErrorParser.parse(ex));
        }
    };

    /**
     * Remembers the list size, starts the request and waits until an entry appears at that index.
     * For example, with two earlier results it waits for a third and returns `results.get(2)`. The
     * method relies on one request being in flight at a time.
     */
    private String send(Consumer<HttpCallback<String>> request) {
        int before = results.size();
        request.accept(callback);
        await(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void signedFieldsOfAnyTextAndTheSessionTokenAreAccepted() {
        startGame(true);
        // The password mixes `&`, `=`, `+`, a space and `%` with non-ASCII text. A successful
        // login therefore shows these values survive encoding and signing.
        String password = "p&w=d+ 密码%";
        server.addAccount("sign01", password, "");
        String login = send(cb -> new ApiClient().login("sign01", password, cb));
        assertTrue(login, ResponseParser.isSuccess(login));
        // Member requests carry the session's token without the caller adding it.
        UserSession.getInstance().setLoginInfo(login, password, "2");
        String certified = send(cb -> new ApiClient().certifyRealName("张 三", "11010519491231002X", cb));
        assertTrue(certified, ResponseParser.isSuccess(certified));
    }

    @Test
    public void aFailedRequestReachesTheGameLikeAServerFailure() {
        startGame(true);
        PrefsHelper.putString(app, PrefsHelper.LAST_USERNAME, "hero01");
        PrefsHelper.putString(app, PrefsHelper.LAST_LOGIN_TOKEN, "tok");
        // Every path under this address answers 404.
        HttpConfig.baseUrl = server.url() + "gone/";
        clickGame("login_btn");
        awaitOutput("login failed: 404 服务器繁忙，请稍后再试");

        // These checks call `ErrorParser` directly, without the network. A timeout and a null
        // throwable both map to code -100. A message that contains a quote and a brace still
        // yields the generic -100 text.
        String timeout = ErrorParser.parse(new SocketTimeoutException());
        assertFalse(ResponseParser.isSuccess(timeout));
        assertEquals("-100", ResponseParser.getCode(timeout));
        assertEquals("网络连接超时，请稍后再试", ResponseParser.getMessage(timeout));
        assertEquals("-100", ResponseParser.getCode(ErrorParser.parse(null)));
        assertEquals("(-100)请求失败，请稍后再试", ErrorParser.getErrorMessage(new IllegalStateException("\"}")));
    }
}
