/*
 * Reports the galaxy product only when the gai_product setting, read through ConfigurationUtil, is
 * exactly galaxy. An absent setting or any other value gives false.
 */
package kd.ai.gai.core.util;

import kd.bos.util.ConfigurationUtil;

/**
 * 产品判断，依据系统参数 gai_product 中的已安装产品名称
 */
public class ProductUtil {
	private static final String PRODUCT_KEY = "gai_product";
	private static final String GALAXY_PRODUCT = "galaxy";

	private ProductUtil() {}

	public static boolean isGalaxyProduct() {
		return GALAXY_PRODUCT.equals(ConfigurationUtil.getString(PRODUCT_KEY));
	}
}
