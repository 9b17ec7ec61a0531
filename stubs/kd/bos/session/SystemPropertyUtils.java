/*
 * Stand-in for the host platform's SystemPropertyUtils, in place of the tenants' configuration
 * centre: a tenant property is the JVM system property of the same key, for every tenant.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * @return 属性值，未设置时返回null
     */
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
