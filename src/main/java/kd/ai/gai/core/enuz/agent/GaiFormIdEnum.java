/*
 * Gives the form id under which the settings service reads and writes its setting records.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * GAI 单据标识
 */
public enum GaiFormIdEnum {
	// 参数配置单据
	GAI_N2A_PARAM_CONFIG("gai_n2a_param_config");

	private final String id;

	GaiFormIdEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
