/*
 * Plays the host platform: sets the request context and the system settings that the two services
 * read, starts the assistant's server stand-in on loopback and calls each job, printing the results.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import assistant.AssistantServer;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.service.lingee.LingeeSsoService;
import kd.ai.gai.core.service.lingee.LingeeSsoService.LingeeResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class Example {

    public static void main(String[] args) throws Exception {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject(UserServiceHelper.USER_FORM_ID);
        user.set("name", "Zhang San");
        long userId = (Long) ((DynamicObject) SaveServiceHelper.save(new DynamicObject[] { user })[0]).get("id");
        // The tenant id becomes the prefix of the system properties the sidebar service reads, so
        // "demo" selects demo_mcp_hostprop and demo_lingee_sso_url. The account id starts each
        // one-time code, as "100001_…".
        RequestContext rc = RequestContext.get();
        rc.setTenantId("demo");
        rc.setAccountId("100001");
        rc.setCurrUserId(userId);
        rc.setUserName("zhangsan");
        // With gai_product equal to galaxy, isEnableLingee returns true. Without it, it returns
        // false.
        System.setProperty("gai_product", "galaxy");

        System.out.println("== Settings ==");
        // save keeps the given value in value_tag and leaves value empty. It also sets type to
        // String and creator to the current user id.
        DynamicObject saved = GaiParamConfigService.save("greeting", "hello", "a demo setting");
        System.out.println("1. save(greeting, hello): id=" + saved.get("id") + ", value_tag=" + saved.getString("value_tag")
                + ", value='" + saved.getString("value") + "', type=" + saved.getString("type") + ", creator=" + saved.get("creator"));
        System.out.println("2. getConfigValue(greeting) = " + GaiParamConfigService.getConfigValue("greeting"));
        // A missing name gives the fallback when one is passed, and an empty string when none is.
        System.out.println("   getConfigValue(missing, fallback) = " + GaiParamConfigService.getConfigValue("missing", "fallback"));
        // delete returns how many records of the name it removed. A read afterwards gives the
        // empty string.
        System.out.println("3. delete(greeting) = " + GaiParamConfigService.delete("greeting")
                + ", then getConfigValue(greeting) = '" + GaiParamConfigService.getConfigValue("greeting") + "'");
        GaiParamConfigService.save("forceShowXKIcon", "true", "force the site icon");
        // Only the exact, case-sensitive text "true" makes this true.
        System.out.println("4. forceShowXKIcon() = " + GaiParamConfigService.forceShowXKIcon());
        System.out.println("5. isEnableLingee() = " + GaiParamConfigService.isEnableLingee());
        // Before any record exists, this gives the built-in default domain. After the save below,
        // it gives the stored domain.
        System.out.println("6. getLingeeDomain() = " + GaiParamConfigService.getLingeeDomain());
        GaiParamConfigService.save(ParamConfigEnum.LINGEE_DOMAIN.getId(), "https://lingee.demo.example", "domain");
        System.out.println("   stored: getLingeeDomain() = " + GaiParamConfigService.getLingeeDomain());
        // With no record, this gives the default of 600000. Spaces around a stored number are
        // trimmed, so " 30000 " reads as 30000.
        System.out.println("7. getFlowAwaitCallbackTimeout() = " + GaiParamConfigService.getFlowAwaitCallbackTimeout());
        GaiParamConfigService.save(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), " 30000 ", "timeout");
        System.out.println("   stored ' 30000 ': getFlowAwaitCallbackTimeout() = " + GaiParamConfigService.getFlowAwaitCallbackTimeout());

        System.out.println("== The assistant's sidebar ==");
        // The server's secret must equal lingeeSecret in the host property below, or the server
        // rejects the tokens the service signs. Port 0 takes a free port, which is read back
        // through getPort.
        AssistantServer server = new AssistantServer("demo-secret", 0);
        server.start();
        try {
            // host_instance_id is sent in the sign-up URL as lingeeTId.
            System.setProperty("demo_mcp_hostprop", "{\"host_instance_id\":\"lingee-demo\",\"lingeeSecret\":\"demo-secret\"}");
            System.setProperty("demo_lingee_sso_url", "http://127.0.0.1:" + server.getPort() + "/auth/erp-sso/landing");

            // The user is not registered yet, so this call gives a URL and no token.
            LingeeResult entry = LingeeSsoService.checkAndBuildSidebarEntry();
            System.out.println("8. not registered: lingeeUrl = " + entry.lingeeUrl);
            // Takes the code query parameter out of the URL and URL-decodes it.
            String code = URLDecoder.decode(entry.lingeeUrl.replaceAll(".*[?&]code=([^&]*).*", "$1"), "UTF-8");
            // The first use gives the user id and uses the code up, so the second use gives null.
            System.out.println("9. validateAndConsumeCode(code) = " + LingeeSsoService.validateAndConsumeCode("demo", code));
            System.out.println("   the same code again = " + LingeeSsoService.validateAndConsumeCode("demo", code));

            // Opening the URL reaches the landing endpoint, which registers erpUserId. The next
            // call therefore gets a token.
            HttpURLConnection landing = (HttpURLConnection) new URL(entry.lingeeUrl).openConnection();
            System.out.println("   opened the SSO URL: HTTP " + landing.getResponseCode());
            landing.disconnect();

            entry = LingeeSsoService.checkAndBuildSidebarEntry();
            System.out.println("8. registered: lingeeToken = " + entry.lingeeToken);
        } finally {
            // The server is stopped in finally, so its port is released even if a step above
            // throws.
            server.stop();
        }
    }
}
