/*
 * Stand-in for the host platform's ObserveReporter, in place of the observability backend: each
 * record is printed as one line to standard output.
 */
package kd.bos.government.observe;

import java.util.Map;

public class ObserveReporter {

    private ObserveReporter() {
    }

    public static void record(String appId, String entityNumber, String number, String detail,
            Map<String, String> labels, int dataCount, long cost) {
        System.out.println("record appId=" + appId + " entityNumber=" + entityNumber + " number=" + number
                + " detail=" + detail + " dataCount=" + dataCount + " cost=" + cost + "ms labels=" + labels);
    }
}
