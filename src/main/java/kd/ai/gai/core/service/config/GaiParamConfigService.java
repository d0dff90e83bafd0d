/*
 * Reads and writes named string settings kept as records of the GAI_N2A_PARAM_CONFIG form, keyed
 * by the name field. Every getter, save and the typed helpers go through getConfigDo, so they all
 * see the same record for a name. save puts the real value in value_tag, and readers prefer
 * value_tag, falling back to value only when value_tag is empty. The typed helpers turn stored
 * strings into a flag, a domain with a built-in default and a positive timeout.
 */
package kd.ai.gai.core.service.config;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.util.ProductUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 参数配置服务，辅助gai_n2a_param_config单据
 */
public class GaiParamConfigService {
	// name 配置项唯一标识符
	public static final String KEY_NAME = "name";
	// type 配置项值类型
	public static final String KEY_TYPE = "type";
	public static final String KEY_DESC = "desc";
	public static final String KEY_VALUE = "value";
	public static final String KEY_VALUE_TAG = "value_tag";
	private static final String DEFAULT_LINGEE_DOMAIN = "https://app.assistant.example";


	/**
	 * Loads at most one record, ordered by id descending, so if several records share a name the
	 * one with the highest id wins; returns null when none match.
	 */
	private static DynamicObject getConfigDo(String name) {
		QFilter qFilter = new QFilter(KEY_NAME, "=", name);
		DynamicObject[] configDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(),
				"name,type,desc,value,value_tag,creator",
				new QFilter[] { qFilter },
				"id desc", 1);
		if (configDoArr.length > 0) {
			return configDoArr[0];
		}
		return null;
	}

	public static String getConfigValue(String name) {
		return getConfigValue(name, "");
	}

	/**
	 * A record whose value_tag and value are both empty still counts as found, so its value is
	 * returned rather than defaultValue.
	 */
	public static String getConfigValue(String name, String defaultValue) {
		DynamicObject configDo = getConfigDo(name);
		if (configDo != null) {
			String value = configDo.getString(KEY_VALUE);
			String valueTag = configDo.getString(KEY_VALUE_TAG);
			return StringUtils.isNotEmpty(valueTag) ? valueTag : value;
		}
		return defaultValue;
	}

	/**
	 * Updates the newest record with this name, or creates one if none exists; returns the first
	 * saved object, or null if the save returns nothing.
	 */
	public static DynamicObject save(String name, String value, String desc) {
		DynamicObject configDo = getConfigDo(name);
        if (configDo == null) {
            configDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId());
        }
        configDo.set(KEY_NAME, name);
        // 实际值存放在 value_tag 中，读取时优先取 value_tag
        configDo.set(KEY_VALUE, "");
        configDo.set(KEY_VALUE_TAG, value);
        configDo.set(KEY_DESC, desc);
        configDo.set(KEY_TYPE, "String");
		configDo.set("creator", RequestContext.get().getCurrUserId());
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { configDo });
		if (saveObjs != null && saveObjs.length > 0) {
			return (DynamicObject) saveObjs[0];
		}
		return null;
	}
	
	public static int delete(String name) {
		// Removes every record with this name, not only the one getConfigDo would pick, and
		// returns the helper's int result.
		return DeleteServiceHelper.delete(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(), new QFilter(KEY_NAME, "=", name).toArray());
	}

	// 强制显示站点图标
	public static boolean forceShowXKIcon() {
		// Only the exact lowercase string "true" enables it; a missing record yields "" and so
		// false.
		String value = getConfigValue("forceShowXKIcon");
		return "true".equals(value);
	}

	public static boolean isEnableLingee() {
		// Depends only on the product check, not on any stored setting.
		if (!ProductUtil.isGalaxyProduct()) {
			return false;
		}
		return true;
	}

	public static String getLingeeDomain() {
		return getConfigValue(ParamConfigEnum.LINGEE_DOMAIN.getId(), DEFAULT_LINGEE_DOMAIN);
	}

	public static long getFlowAwaitCallbackTimeout() {
		long defaultTimeout = 600000;
		// The stored text is trimmed and parsed as a long; empty, non-numeric, zero or negative
		// falls back, e.g. "0" or "abc" gives 600000 while " 30000 " gives 30000.
		String configVal = getConfigValue(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), String.valueOf(defaultTimeout));
		long timeout;
		try {
			timeout = Long.parseLong(configVal == null ? "" : configVal.trim());
		} catch (NumberFormatException e) {
			timeout = defaultTimeout;
		}
		return timeout > 0 ? timeout : defaultTimeout;
	}
}
