/*
 * Stand-in for the host platform's login string helpers; random words come from commons-lang3's
 * secure random source, as they serve as one-time secrets.
 */
package kd.bos.login.utils;

import org.apache.commons.lang3.RandomStringUtils;

public class StringUtils {

    public static String randomWord(int length) {
        return RandomStringUtils.secure().nextAlphanumeric(length);
    }
}
