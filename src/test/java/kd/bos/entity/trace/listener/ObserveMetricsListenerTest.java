/*
 * Drives the listener named by the ObserveMetrics scheme the way the host does, with create and
 * close called in nested order, and checks what it reports. A Mockito static mock intercepts every
 * static call on ObserveReporter and stores its argument array in records instead of printing, so
 * records keeps the order of the reports. Each test starts with a RequestContext for tenant
 * "tenant" and a fresh listener instance. tearDown undoes the mock, the context and the enable
 * property, so the tests don't depend on one another on the same thread.
 */
package kd.bos.entity.trace.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.entity.trace.scheme.ListenSchemeLoader;
import kd.bos.government.observe.ObserveReporter;

/**
 * 按宿主的方式驱动监听：由ObserveMetrics方案的监听类创建，按嵌套顺序create、close
 */
class ObserveMetricsListenerTest {

    /**
     * 每次录集的参数：appId, entityNumber, number, null, labels, dataCount, cost
     */
    private final List<Object[]> records = new ArrayList<>();

    /**
     * This mock must be closed after each test, because Mockito refuses a second static mock of
     * the same class on a thread while the first is still open.
     */
    private MockedStatic<ObserveReporter> reporter;

    private AbstractEntityTraceListener listener;

    @BeforeEach
    void setUp() throws Exception {
        reporter = mockStatic(ObserveReporter.class, invocation -> {
            records.add(invocation.getArguments());
            return null;
        });
        // The stub keeps RequestContext per thread, so the context would persist into the next
        // test unless tearDown resets it.
        RequestContext.set(new RequestContext("tenant"));
        String listenerClass = ListenSchemeLoader.get("ObserveMetrics").getListenerClass();
        listener = (AbstractEntityTraceListener) Class.forName(listenerClass).getDeclaredConstructor().newInstance();
    }

    @AfterEach
    void tearDown() {
        reporter.close();
        RequestContext.set(null);
        // The SystemPropertyUtils stub answers tenant properties from JVM system properties, so a
        // value one test sets would otherwise leak into the next.
        System.clearProperty("observe_metrics_listener_enabled");
    }

    /**
     * Tags come as key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException. The
     * span is built even when its type is not listened to, so it can still serve as a parent.
     */
    private EntityTraceSpanInfo open(String type, String name, EntityTraceSpanInfo parent, String... tags) {
        EntityTraceSpanInfo span = new EntityTraceSpanInfo(type, name, parent);
        for (int i = 0; i < tags.length; i += 2) {
            span.getTags().put(tags[i], tags[i + 1]);
        }
        if (listener.getListenTypes().contains(type)) {
            listener.create(span);
        }
        return span;
    }

    /**
     * The cost is set before close so that the listener sees it.
     */
    private void close(EntityTraceSpanInfo span, long cost) {
        span.setCost(cost);
        if (listener.getListenTypes().contains(span.getType())) {
            listener.close(span);
        }
    }

    @Test
    void reportsSlowEntryAndNestedSpansUnderTheirTypeNumbers() {
        EntityTraceSpanInfo save = open("operate", "save", null, "appId", "fi", "entityNumber", "ar_bill", "dataCount", "12");
        EntityTraceSpanInfo write = open("datawriter", "write", save);
        close(write, 3001);
        close(save, 3001);

        // The nested datawriter span closes first, so its record is at index 0 and the save record
        // is at index 1.
        assertEquals(2, records.size());
        // 子span的appId、entityNumber从父span继承
        assertEquals(List.of("fi", "ar_bill", "bos_datawriter", Map.of("phase", "write"), 0, 3001L),
                recordValues(0));
        Object[] entry = records.get(1);
        // dataCount 12 is the tag string "12" as an int. The datawriter child has no such tag and
        // reports 0.
        assertEquals(List.of("fi", "ar_bill", "bos_operate_execute", 12, 3001L),
                List.of(entry[0], entry[1], entry[2], entry[5], entry[6]));
        assertEquals("save", labels(1).get("phase"));
        assertEquals("fi", labels(1).get("appId"));
    }

    @Test
    void callTreeOfAnEntrySpanHoldsNestedSpansSlowerThan50ms() {
        EntityTraceSpanInfo save = open("operate", "save", null);
        EntityTraceSpanInfo read = open("datareader", "read", save, "table", "t_ar");
        EntityTraceSpanInfo inner = open("datareader", "inner", read);
        close(inner, 51);
        close(read, 60);
        close(open("datareader", "load", save), 50);
        close(save, 3500);

        assertEquals(1, records.size());
        // Only nested spans over 50ms join the tree: read (60) and inner (51) stay, and load (50)
        // is left out. Each line holds the type, name, cost and tag map, indented two spaces per
        // nesting level, so inner at depth two gets four spaces. The nested spans make no record
        // of their own.
        assertEquals("operate save 3500ms {}\n  datareader read 60ms {table=t_ar}\n    datareader inner 51ms {}\n",
                labels(0).get("remark"));
    }

    @Test
    void tenantSwitchOrMissingContextReportsNothing() {
        // With the enable property set to FALSE, the first save reports nothing. With the property
        // cleared but no RequestContext, the second save reports nothing either.
        System.setProperty("observe_metrics_listener_enabled", "FALSE");
        close(open("operate", "save", null), 5000);

        System.clearProperty("observe_metrics_listener_enabled");
        RequestContext.set(null);
        close(open("operate", "save", null), 5000);

        assertTrue(records.isEmpty());
    }

    @Test
    void spansAtExactlyTheirThresholdAreNotReported() {
        EntityTraceSpanInfo save = open("operate", "save", null);
        // Neither the nested validate at 1000ms nor the entry save at 3000ms is reported, while
        // the first test shows that 3001 is enough for an entry span.
        close(open("operate", "validate", save), 1000);
        close(save, 3000);

        assertTrue(records.isEmpty());
    }

    @Test
    void missingAppIdAndUnparsableDataCountFallBackToDefaults() {
        // With no appId tag the record falls back to bos and an empty entity number. The
        // unparsable dataCount gives 0, while the raw tag stays in the labels.
        close(open("datareader", "read", null, "dataCount", "many"), 5001);

        assertEquals(List.of("bos", "", "bos_datareader", Map.of("dataCount", "many", "phase", "read"), 0, 5001L),
                recordValues(0));
    }

    @Test
    void remarkIsCutAt4000Characters() {
        EntityTraceSpanInfo save = open("operate", "save", null);
        close(open("operate", "check", save, "sql", "x".repeat(5000)), 100);
        close(save, 3500);

        // The sql tag alone is 5000 characters, so the remark must be cut to exactly 4000.
        assertEquals(4000, labels(0).get("remark").length());
    }

    private List<Object> recordValues(int index) {
        Object[] args = records.get(index);
        // The detail argument at index 3 is expected to be null in every record checked this way.
        assertNull(args[3]);
        return List.of(args[0], args[1], args[2], args[4], args[5], args[6]);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> labels(int index) {
        // Index 4 of the argument array is the labels map.
        return (Map<String, String>) records.get(index)[4];
    }
}
