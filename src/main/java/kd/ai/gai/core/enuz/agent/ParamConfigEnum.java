/*
 * Maps two settings to the name each is stored under, as passed to the settings service's save and
 * read methods.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * gai_n2a_param_config 单据中配置项的名称（name 字段）
 */
public enum ParamConfigEnum {
	// 灵基域名
	LINGEE_DOMAIN("lingeeDomain"),
	// 流程等待回调超时时间（毫秒）
	FLOW_AWAIT_CALLBACK_TIMEOUT("flowAwaitCallbackTimeout");

	private final String id;

	ParamConfigEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
