/*
 * Builds the Lingee sidebar entry for the current user and checks the one-time codes it hands out.
 * checkAndBuildSidebarEntry reads the request context, loads the SSO address and the tenant's
 * mcp_hostprop settings, takes a signed token from a per-tenant cache or mints one, then calls the
 * userinfo endpoint on the SSO address's domain with it. A registered user gets the token;
 * otherwise an SSO URL carries a fresh random code stored in LINGEE_CODE_CACHE against the user
 * id. validateAndConsumeCode reads that cache and removes the entry, so each code yields a user id
 * at most once within its 300-second lifetime.
 */
package kd.ai.gai.core.service.lingee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 灵瀚 SSO 服务 — 工具类，所有方法为静态方法。
 *
 * 职责：
 *  1. 读取 mcp_hostprop 配置的灵瀚 id 和密钥，生成 HS256 JWT（lingee_token）
 *  2. 检测用户是否已在灵瀚注册（queryUserRegistered）
 *  3. 校验 lingee-plugins 传来的一次性 code（validateAndConsumeCode）
 *
 *  - HMAC-SHA256，exp = iat + 25200（7小时），refresh_buffer = 300秒
 *  - token 缓存 key: token:{userId}（按租户区分缓存空间）
 */
public class LingeeSsoService {

    private static final Log LOG = LogFactory.getLog(LingeeSsoService.class);

    private static final String SSO_PATH = "/auth/erp-sso/landing";
    private static final String USERINFO_PATH = "/console/api/open/auth/token/userinfo";

    /** 一次性 code 缓存 */
    private static final String CODE_CACHE_NAME = "gai_lingee_sso_code";
    /**
     * Shared by generateCode, which writes code-to-userId entries, and validateAndConsumeCode,
     * which reads and removes them.
     */
    private static final LoginCacheService LINGEE_CODE_CACHE =
            new LoginCacheService();

    /**
     * Namespace prefix; the tenant id is appended, so each tenant gets its own token cache.
     */
    private static final String TOKEN_CACHE_NS = "gai.lingee.token";
    private static final int CODE_TTL_SECONDS = 300;
    /**
     * Seven hours in milliseconds; divided by 1000 it becomes the 25200 seconds added to iat.
     */
    private static final long JWT_TTL_MS = 7 * 60 * 60 * 1000L;
    private static final String ERP_TYPE = "XK";

    private static final String TOKEN_PREFIX = "tua2_";

    private static final String MCP_HOSTPROP_KEY = "mcp_hostprop";
    private static final String LINGEE_SSO_URL_MC_KEY = "lingee_sso_url";
    private static final String DEFAULT_LINGEE_SSO_URL = "https://sso.assistant.example/auth/erp-sso/landing";

    private LingeeSsoService() {}

    // ==================== LingeeResult ==================== 

    public static class LingeeResult {
        /**
         * Exactly one of the two fields is set by withToken or withUrl; empty() leaves both null,
         * which callers must treat as no entry.
         */
        public final String lingeeToken;
        public final String lingeeUrl;

        private LingeeResult(String lingeeToken, String lingeeUrl) {
            this.lingeeToken = lingeeToken;
            this.lingeeUrl = lingeeUrl;
        }

        static LingeeResult withToken(String token) {
            return new LingeeResult(token, null);
        }

        static LingeeResult withUrl(String url) {
            return new LingeeResult(null, url);
        }

        static LingeeResult empty() {
            return new LingeeResult(null, null);
        }
    }

    // ==================== 公开方法 ====================

    /**
     * 检测灵瀚状态：
     *  - 用户已注册 → 返回 lingee_token JWT
     *  - 用户未注册 → 返回带 code 的 SSO URL
     *  - 配置缺失或 token 生成失败 → 返回 LingeeResult.empty()
     */
    public static LingeeResult checkAndBuildSidebarEntry() {
        RequestContext rc = RequestContext.get();
        String erpTenantId   = rc.getTenantId();
        long   userId        = rc.getCurrUserId();
        String erpAccountId  = rc.getAccountId();

        // 读系统参数 lingee_sso_url；为空则跳过灵瀚逻辑，返回空结果
        String lingeeSsoUrl = loadLingeeSsoUrl(erpTenantId);
        // loadLingeeSsoUrl falls back to a default address, so this branch runs only if that
        // lookup returns an empty string.
        if (StringUtils.isEmpty(lingeeSsoUrl)) {
            LOG.info("[LingeeSso] 灵基 SSO 地址未配置，跳过灵基侧边栏入口构建");
            return LingeeResult.empty();
        }
        // 从 ssoUrl 提取灵基域名，后续构造 userinfo 查询 URL 用
        String lingeeDomain = extractDomain(lingeeSsoUrl);

        McpHostProp hostProp = loadMcpHostProp(erpTenantId);
        if (hostProp == null) {
            LOG.warn("[LingeeSso] mcp_hostprop 未配置，tenantId={}", erpTenantId);
            return LingeeResult.empty();
        }

        // An empty token means signing failed, and without it neither the userinfo check nor a
        // useful entry is possible.
        String jwtToken = getOrCreateJwtToken(hostProp, erpTenantId, userId, erpAccountId);
        if (StringUtils.isEmpty(jwtToken)) {
            return LingeeResult.empty();
        }

        // Any network error, non-200 status or unexpected body counts as not registered, so
        // failures lead to the SSO URL branch rather than the token branch.
        boolean registered = queryUserRegistered(lingeeDomain, jwtToken);
        if (registered) {
            LOG.info("[LingeeSso] 用户已注册灵基，返回 token，userId={}", userId);
            return LingeeResult.withToken(jwtToken);
        } else {
            // Each call here creates and caches a new one-time code, even if an earlier one for
            // the same user is still unexpired.
            String ssoUrl = buildSsoUrl(lingeeSsoUrl, hostProp.lingeeTId, String.valueOf(userId),
                    erpTenantId, erpAccountId, rc.getUserName(),
                    loadUserTrueName(userId));
            LOG.info("[LingeeSso] 用户未注册灵基，返回 SSO URL，userId={}", userId);
            return LingeeResult.withUrl(ssoUrl);
        }
    }

    /**
     * 校验 lingee-plugins 传来的一次性 code。
     * 合法则删除 code 并返回对应 userId，非法返回 null。
     */
    public static Long validateAndConsumeCode(String tenantId, String code) {
        // tenantId is used only in the log message; codes are looked up by their own text alone.
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        String userIdStr = LINGEE_CODE_CACHE.get(code);
        if (StringUtils.isEmpty(userIdStr)) {
            LOG.warn("[LingeeSso] code 不存在或已过期/已消费，tenantId={}", tenantId);
            return null;
        }
        // Removing the entry after a successful read means a second call with the same code finds
        // nothing and returns null.
        LINGEE_CODE_CACHE.remove(code);
        // The stored value comes from String.valueOf(long) in generateCode, so it parses back to
        // the same user id.
        return Long.parseLong(userIdStr);
    }

    // ==================== JWT 生成 ====================

    private static String getOrCreateJwtToken(McpHostProp hostProp, String erpTenantId, long userId, String accountId) {
        // Cache keys are per user inside a per-tenant namespace, so the same user id in two
        // tenants gets separate tokens.
        IAppCache cache = AppCache.get(TOKEN_CACHE_NS + "." + erpTenantId);

        String cacheKey = "token:" + userId;

        String cached = cache.get(cacheKey, String.class);
        // A cached token is reused until 300 seconds before its exp; after that, or if it cannot
        // be decoded, a new one is built and replaces it.
        if (StringUtils.isNotEmpty(cached) && !isJwtExpired(cached)) {
            return cached;
        }

        String newToken = buildJwtToken(hostProp, erpTenantId, userId, accountId);
        // A failed build returns null and leaves the old cache entry untouched.
        if (StringUtils.isNotEmpty(newToken)) {
            cache.put(cacheKey, newToken);
        }
        return newToken;
    }

    static String buildJwtToken(McpHostProp hostProp, String erpTenantId, long userId, String accountId) {
        try {
            // Times are whole seconds; e.g. nowSec 1000 gives exp 26200, and isJwtExpired treats
            // it as expired from 25900 on.
            long nowSec = System.currentTimeMillis() / 1000;
            long expSec = nowSec + JWT_TTL_MS / 1000;

            String headerJson = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
            String headerB64 = base64UrlEncode(headerJson.getBytes(StandardCharsets.UTF_8));

            JSONObject payload = new JSONObject();
            payload.put("tenantCode", hostProp.lingeeTId);
            payload.put("accountId", accountId);
            // The user id goes in sub as a string, while iat and exp are numbers.
            payload.put("sub", String.valueOf(userId));
            payload.put("iat", nowSec);
            payload.put("exp", expSec);
            String payloadJson = payload.toJSONString();
            String payloadB64 = base64UrlEncode(payloadJson.getBytes(StandardCharsets.UTF_8));

            // The signature covers the Base64url header and payload joined by a dot, as in a
            // standard HS256 JWT; the prefix is added after signing, so it is not signed.
            String signingInput = headerB64 + "." + payloadB64;
            byte[] signatureBytes = hmacSha256(signingInput, hostProp.lingeeSecret);
            String signatureB64 = base64UrlEncode(signatureBytes);

            return TOKEN_PREFIX + signingInput + "." + signatureB64;

        } catch (Exception e) {
            LOG.error("[LingeeSso] JWT 生成失败，tenantId={}, error={}", erpTenantId, e.getMessage());
            return null;
        }
    }

    private static boolean isJwtExpired(String token) {
        try {
            // The prefix is stripped first so the split finds header, payload and signature at
            // indexes 0, 1 and 2.
            String jwt = token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : token;
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return true;
            // Only the payload is decoded to read exp; the signature is not checked here because
            // the token came from this class's own cache.
            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            JSONObject payload = JSON.parseObject(new String(payloadBytes, StandardCharsets.UTF_8));
            long exp = payload.getLongValue("exp");
            long nowSec = System.currentTimeMillis() / 1000;
            // 到期前 300 秒即视为过期，提前刷新
            return nowSec >= (exp - 300);
        } catch (Exception e) {
            // Anything unparseable is treated as expired, which forces a fresh token.
            return true;
        }
    }

    private static byte[] hmacSha256(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec keySpec = new SecretKeySpec(
                secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(keySpec);
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    // ==================== userinfo 检测 ====================

    private static boolean queryUserRegistered(String lingeeDomain, String jwtToken) {
        // One trailing slash is dropped so the path is not joined with a double slash.
        String base = lingeeDomain.endsWith("/")
                ? lingeeDomain.substring(0, lingeeDomain.length() - 1) : lingeeDomain;
        String urlStr = base + USERINFO_PATH;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
            // Five-second connect and read limits keep a slow endpoint from blocking the sidebar
            // build for long.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            if (code == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                JSONObject resp = JSON.parseObject(sb.toString());
                boolean registered = false;
                // Registration needs both a body code of 0 and a data object with userId or
                // sysUserId; a 200 with code 0 but neither key means not registered.
                if (resp != null && resp.getIntValue("code") == 0) {
                    JSONObject data = resp.getJSONObject("data");
                    registered = data != null && (data.containsKey("userId") || data.containsKey("sysUserId"));
                }
                LOG.info("[LingeeSso] userinfo 查询结果: code={}, registered={}", code, registered);
                return registered;
            }
            LOG.info("[LingeeSso] userinfo 返回非200，code={}，视为未注册", code);
            conn.disconnect();
            return false;
        } catch (Exception e) {
            LOG.warn("[LingeeSso] userinfo 查询异常，url={}，error={}，视为未注册", urlStr, e.getMessage());
            return false;
        }
    }

    // ==================== 构造 SSO URL ====================

    private static String buildSsoUrl(String ssoUrlBase, String lingeeTId, String erpUserId,
                                       String erpTenantId, String erpAccountId,
                                       String username, String trueName) {
        // One trailing slash is trimmed; if the base already has a query string, parameters are
        // appended with '&', otherwise a '?' starts them.
        String base = ssoUrlBase.endsWith("/")
                ? ssoUrlBase.substring(0, ssoUrlBase.length() - 1) : ssoUrlBase;

        StringBuilder sb = new StringBuilder(base);
        sb.append(base.contains("?") ? "&" : "?")
          .append("lingeeTId=").append(enc(lingeeTId))
          .append("&erpUserId=").append(enc(erpUserId))
          .append("&code=").append(enc(generateCode(erpAccountId, Long.parseLong(erpUserId))))
          .append("&source=sidebar")
          .append("&erpType=").append(ERP_TYPE);
        // Optional parameters are added only when non-empty; erpAccountId is sent twice, as
        // dataCenterId and as erpAccountId.
        if (StringUtils.isNotEmpty(erpTenantId)) {
            sb.append("&erpTenantId=").append(enc(erpTenantId));
        }
        if (StringUtils.isNotEmpty(erpAccountId)) {
            sb.append("&dataCenterId=").append(enc(erpAccountId));
            sb.append("&erpAccountId=").append(enc(erpAccountId));
        }
        if (StringUtils.isNotEmpty(username)) {
            sb.append("&username=").append(enc(username));
        }
        if (StringUtils.isNotEmpty(trueName)) {
            sb.append("&trueName=").append(enc(trueName));
        }
        return sb.toString();
    }

    // ==================== 配置读取 ====================

    /**
     * 读取灵基 SSO 地址系统参数，未配置或读取异常时返回默认地址。
     */
    private static String loadLingeeSsoUrl(String tenantId) {
        try {
            // The system parameter is looked up per tenant under the tenant id, an underscore and
            // lingee_sso_url.
            String ssoUrl = ConfigurationUtil.getString(tenantId + "_" + LINGEE_SSO_URL_MC_KEY);
            return StringUtils.isNotEmpty(ssoUrl) ? ssoUrl : DEFAULT_LINGEE_SSO_URL;
        } catch (Exception e) {
            LOG.warn("[LingeeSso] 读取灵基 SSO 地址配置异常，tenantId={}, error={}", tenantId, e.getMessage());
            return DEFAULT_LINGEE_SSO_URL;
        }
    }

    /**
     * 从灵瀚 SSO 完整 URL 中提取域名部分（协议 + host + 端口）。
     */
    private static String extractDomain(String url) {
        try {
            URL u = new URL(url);
            // Path and query are dropped; getPort returns -1 when the URL has no explicit port, so
            // the port is added only if written, e.g. port 8443 keeps ":8443" after the host.
            String domain = u.getProtocol() + "://" + u.getHost();
            if (u.getPort() != -1) {
                domain += ":" + u.getPort();
            }
            return domain;
        } catch (Exception e) {
            LOG.warn("[LingeeSso] 解析灵基域名异常，url={}, error={}", url, e.getMessage());
            return url;
        }
    }

    private static McpHostProp loadMcpHostProp(String tenantId) {
        try {
            // Same per-tenant key scheme as the SSO address: tenant id, underscore, mcp_hostprop,
            // holding a JSON object.
            String json = ConfigurationUtil.getString(tenantId + "_" + MCP_HOSTPROP_KEY);
            if (StringUtils.isEmpty(json)) return null;
            JSONObject obj = JSON.parseObject(json);
            // The Lingee tenant id is read from the host_instance_id field; both it and
            // lingeeSecret must be non-empty or no token can be made.
            String lingeeTId = obj.getString("host_instance_id");
            String lingeeSecret = obj.getString("lingeeSecret");
            if (StringUtils.isEmpty(lingeeTId) || StringUtils.isEmpty(lingeeSecret)) {
                LOG.warn("[LingeeSso] mcp_hostprop 缺少 host_instance_id 或 lingeeSecret，tenantId={}", tenantId);
                return null;
            }
            return new McpHostProp(lingeeTId, lingeeSecret);
        } catch (Exception e) {
            LOG.warn("[LingeeSso] 读取 mcp_hostprop 异常，tenantId={}, error={}", tenantId, e.getMessage());
            return null;
        }
    }

    private static String generateCode(String accountId, long userId) {
        // The account id prefix plus 64 random characters makes the code; entries expire after
        // CODE_TTL_SECONDS, i.e. 300 seconds.
        String code = accountId + "_" + kd.bos.login.utils.StringUtils.randomWord(64);
        LINGEE_CODE_CACHE.put(code, String.valueOf(userId), CODE_TTL_SECONDS, TimeUnit.SECONDS);
        return code;
    }

    private static String loadUserTrueName(long userId) {
        try {
            DynamicObject userDo = UserServiceHelper.getUserInfoByID(userId, "name");
            // Missing users or lookup errors give an empty name, which buildSsoUrl then leaves out
            // of the URL.
            if (userDo == null) return "";
            String name = userDo.getString("name");
            return name != null ? name : "";
        } catch (Exception e) {
            LOG.warn("[LingeeSso] 加载用户姓名失败，userId={}", userId);
            return "";
        }
    }

    private static String enc(String value) {
        // Null or empty values encode to "", so required parameters still appear with an empty
        // value.
        if (value == null || value.isEmpty()) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // ==================== 内部 DTO ====================

    static class McpHostProp {
        /**
         * Both fields are non-empty when built by loadMcpHostProp, which returns null rather than
         * a partial object.
         */
        final String lingeeTId;
        final String lingeeSecret;

        McpHostProp(String lingeeTId, String lingeeSecret) {
            this.lingeeTId = lingeeTId;
            this.lingeeSecret = lingeeSecret;
        }
    }
}
