/*
 * Tests the settings service against the in-memory record store: which record save updates, the
 * order in which reads fall back, delete by name, and how the typed settings are parsed. Each test
 * starts with an empty settings form, no gai_product property and user 7 as the current user. This
 * keeps state from one test out of the next, since the store is static.
 */
package kd.ai.gai.core.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GaiParamConfigServiceTest {

    private static final String FORM_ID = GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId();

    @BeforeEach
    void emptyStore() {
        BusinessDataServiceHelper.records(FORM_ID).clear();
        // Clearing the property matters because isEnableLingee is false without it, and the galaxy
        // test checks that case.
        System.clearProperty("gai_product");
        // save must copy this id into creator.
        RequestContext.get().setCurrUserId(7L);
    }

    /** A record as another writer may have left it, with value and value_tag as given. */
    private static long insert(String name, String value, String valueTag) {
        // Saving through the save helper bypasses the service, so value and value_tag stay exactly
        // as given. The helper writes the new id onto this same object, which is why it can be
        // read back here.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
        record.set("name", name);
        record.set("value", value);
        record.set("value_tag", valueTag);
        SaveServiceHelper.save(new DynamicObject[] { record });
        return (Long) record.get("id");
    }

    @Test
    void saveCreatesThenUpdatesTheNewestRecordOfTheName() {
        DynamicObject created = GaiParamConfigService.save("greeting", "hello", "first");
        assertEquals("hello", created.getString("value_tag"));
        // The service puts the given value into value_tag and leaves value empty.
        assertEquals("", created.getString("value"));
        assertEquals("String", created.getString("type"));
        assertEquals(7L, created.get("creator"));

        // This record gets a higher id than the one created above, so save must treat it as the
        // newest record of the name. save updates it in place rather than adding a third record.
        long newest = insert("greeting", "old", "");
        DynamicObject updated = GaiParamConfigService.save("greeting", "bye", "second");
        assertEquals(newest, updated.get("id"));
        assertEquals(2, BusinessDataServiceHelper.records(FORM_ID).size());
        // The read comes from value_tag, which save has just set to bye.
        assertEquals("bye", GaiParamConfigService.getConfigValue("greeting"));
    }

    @Test
    void readPrefersValueTagThenValueThenTheDefault() {
        // With no record and no default given, the result is an empty string, not null.
        assertEquals("", GaiParamConfigService.getConfigValue("absent"));
        assertEquals("fallback", GaiParamConfigService.getConfigValue("absent", "fallback"));
        // An empty value_tag falls through to value.
        insert("plain", "from value", "");
        assertEquals("from value", GaiParamConfigService.getConfigValue("plain", "fallback"));
        insert("tagged", "from value", "from tag");
        // When both fields are filled, value_tag wins over value.
        assertEquals("from tag", GaiParamConfigService.getConfigValue("tagged"));
    }

    @Test
    void deleteRemovesEveryRecordWithTheName() {
        insert("dup", "a", "");
        insert("dup", "b", "");
        insert("other", "c", "");
        // Both dup records are removed and the other record stays.
        assertEquals(2, GaiParamConfigService.delete("dup"));
        assertEquals("fallback", GaiParamConfigService.getConfigValue("dup", "fallback"));
        assertEquals("c", GaiParamConfigService.getConfigValue("other"));
    }

    @Test
    void forceShowXKIconOnlyForExactlyTrue() {
        assertFalse(GaiParamConfigService.forceShowXKIcon());
        // The comparison is case-sensitive, so TRUE gives false.
        GaiParamConfigService.save("forceShowXKIcon", "TRUE", "");
        assertFalse(GaiParamConfigService.forceShowXKIcon());
        GaiParamConfigService.save("forceShowXKIcon", "true", "");
        assertTrue(GaiParamConfigService.forceShowXKIcon());
    }

    @Test
    void lingeeIsEnabledOnlyOnTheGalaxyProduct() {
        assertFalse(GaiParamConfigService.isEnableLingee());
        System.setProperty("gai_product", "galaxy");
        assertTrue(GaiParamConfigService.isEnableLingee());
    }

    @Test
    void lingeeDomainIsTheStoredOneElseTheDefault() {
        assertEquals("https://app.assistant.example", GaiParamConfigService.getLingeeDomain());
        GaiParamConfigService.save(ParamConfigEnum.LINGEE_DOMAIN.getId(), "https://lingee.test", "");
        assertEquals("https://lingee.test", GaiParamConfigService.getLingeeDomain());
    }

    @Test
    void flowAwaitCallbackTimeoutIsTrimmedAndFallsBackWhenNotAPositiveNumber() {
        // 600000 is the default with no record. The value 0, an empty string and non-numeric text
        // all fall back to it, while spaces around a positive number are trimmed.
        assertEquals(600000L, GaiParamConfigService.getFlowAwaitCallbackTimeout());
        GaiParamConfigService.save(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), " 30000 ", "");
        assertEquals(30000L, GaiParamConfigService.getFlowAwaitCallbackTimeout());
        GaiParamConfigService.save(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), "0", "");
        assertEquals(600000L, GaiParamConfigService.getFlowAwaitCallbackTimeout());
        GaiParamConfigService.save(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), "", "");
        assertEquals(600000L, GaiParamConfigService.getFlowAwaitCallbackTimeout());
        GaiParamConfigService.save(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), "abc", "");
        assertEquals(600000L, GaiParamConfigService.getFlowAwaitCallbackTimeout());
    }
}
