package kd.ai.gai.core.service.lingee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import assistant.AssistantServer;
import kd.ai.gai.core.service.lingee.LingeeSsoService.LingeeResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

class LingeeSsoServiceTest {

    private static final String TENANT = "t1";
    private static AssistantServer server;
    private static String ssoUrl;
    private long userId;

    @BeforeAll
    static void startAssistant() throws Exception {
        // This secret must equal lingeeSecret in the host property, or the server rejects the
        // tokens the service signs.
        server = new AssistantServer("s3cret", 0);
        server.start();
        ssoUrl = "http://127.0.0.1:" + server.getPort() + "/auth/erp-sso/landing";
    }

    @AfterAll
    static void stopAssistant() {
        server.stop();
    }

    /** Each test runs as a user of its own, unknown to the assistant. */
    @BeforeEach
    void newUserAndSettings() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject(UserServiceHelper.USER_FORM_ID);
        user.set("name", "Li Si");
        SaveServiceHelper.save(new DynamicObject[] { user });
        userId = (Long) user.get("id");
        RequestContext rc = RequestContext.get();
        rc.setTenantId(TENANT);
        rc.setAccountId("acc");
        rc.setCurrUserId(userId);
        rc.setUserName("lisi");
        // The service reads both properties under the tenant id prefix, t1 here.
        System.setProperty(TENANT + "_lingee_sso_url", ssoUrl);
        System.setProperty(TENANT + "_mcp_hostprop", "{\"host_instance_id\":\"lt1\",\"lingeeSecret\":\"s3cret\"}");
    }

    private static String codeOf(String url) throws Exception {
        // The code sits URL-encoded in the query, so it is decoded after the regex cuts it out.
        return URLDecoder.decode(url.replaceAll(".*[?&]code=([^&]*).*", "$1"), "UTF-8");
    }

    @Test
    void unregisteredUserGetsTheSsoUrlAndAfterSignUpTheToken() throws Exception {
        LingeeResult entry = LingeeSsoService.checkAndBuildSidebarEntry();
        assertNull(entry.lingeeToken);
        // host_instance_id becomes lingeeTId, and the code begins with the account id and an
        // underscore, acc_ here.
        assertTrue(entry.lingeeUrl.startsWith(ssoUrl + "?lingeeTId=lt1&erpUserId=" + userId + "&code=acc_"), entry.lingeeUrl);
        // trueName comes from the user record's name, with its space encoded as +.
        assertTrue(entry.lingeeUrl.endsWith("&source=sidebar&erpType=XK&erpTenantId=t1&dataCenterId=acc"
                + "&erpAccountId=acc&username=lisi&trueName=Li+Si"), entry.lingeeUrl);

        HttpURLConnection landing = (HttpURLConnection) new URL(entry.lingeeUrl).openConnection();
        // The landing endpoint registers erpUserId, standing in for the user signing up.
        assertEquals(200, landing.getResponseCode());

        LingeeResult registered = LingeeSsoService.checkAndBuildSidebarEntry();
        assertNull(registered.lingeeUrl);
        assertTrue(registered.lingeeToken.startsWith("tua2_"));
        // The token is "tua2_" followed by a JWT. Its second dot-separated part is the base64url
        // payload.
        String[] parts = registered.lingeeToken.substring(5).split("\\.");
        JSONObject payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertEquals("lt1", payload.getString("tenantCode"));
        assertEquals("acc", payload.getString("accountId"));
        assertEquals(String.valueOf(userId), payload.getString("sub"));
        // 25200 seconds is a seven-hour lifetime.
        assertEquals(25200L, payload.getLongValue("exp") - payload.getLongValue("iat"));
        // A second call returns the identical token, taken from the cache.
        assertEquals(registered.lingeeToken, LingeeSsoService.checkAndBuildSidebarEntry().lingeeToken);
    }

    @Test
    void aCodeGivesItsUserIdOnceOnly() throws Exception {
        String code = codeOf(LingeeSsoService.checkAndBuildSidebarEntry().lingeeUrl);
        assertEquals(Long.valueOf(userId), LingeeSsoService.validateAndConsumeCode(TENANT, code));
        // A code works only once. A used, unknown or empty code gives null.
        assertNull(LingeeSsoService.validateAndConsumeCode(TENANT, code));
        assertNull(LingeeSsoService.validateAndConsumeCode(TENANT, "acc_unknown"));
        assertNull(LingeeSsoService.validateAndConsumeCode(TENANT, ""));
    }

    @Test
    void missingOrIncompleteHostPropGivesAnEmptyResult() {
        // Without the host property, or with lingeeSecret missing from it, both result fields stay
        // null.
        System.clearProperty(TENANT + "_mcp_hostprop");
        LingeeResult entry = LingeeSsoService.checkAndBuildSidebarEntry();
        assertNull(entry.lingeeToken);
        assertNull(entry.lingeeUrl);
        System.setProperty(TENANT + "_mcp_hostprop", "{\"host_instance_id\":\"lt1\"}");
        entry = LingeeSsoService.checkAndBuildSidebarEntry();
        assertNull(entry.lingeeToken);
        assertNull(entry.lingeeUrl);
    }

    @Test
    void unreachableServerCountsAsNotRegistered() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(TENANT + "_lingee_sso_url", "http://127.0.0.1:" + closedPort + "/auth/erp-sso/landing");
        LingeeResult entry = LingeeSsoService.checkAndBuildSidebarEntry();
        assertNull(entry.lingeeToken);
        // Even though the check cannot reach the server, a fresh code is still issued and can be
        // redeemed.
        assertNotNull(LingeeSsoService.validateAndConsumeCode(TENANT, codeOf(entry.lingeeUrl)));
    }

    @Test
    void cachedTokenWithinFiveMinutesOfExpiryIsReplaced() {
        // Builds a cached token whose exp is 100 seconds away, inside the five-minute margin. Its
        // header is empty and its signature is not a real one, so only exp is meant to matter.
        long nowSec = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String nearlyExpired = "tua2_" + b64.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"exp\":" + (nowSec + 100) + "}").getBytes(StandardCharsets.UTF_8)) + ".sig";
        // The key mirrors the service's cache layout: a cache named gai.lingee.token plus the
        // tenant, and an entry named token: plus the user id.
        AppCache.get("gai.lingee.token." + TENANT).put("token:" + userId, nearlyExpired);
        LingeeSsoService.checkAndBuildSidebarEntry();
        String cached = AppCache.get("gai.lingee.token." + TENANT).get("token:" + userId, String.class);
        // The near-expiry token was replaced by a new one rather than returned.
        assertNotEquals(nearlyExpired, cached);
        assertTrue(cached.startsWith("tua2_"));
    }
}
