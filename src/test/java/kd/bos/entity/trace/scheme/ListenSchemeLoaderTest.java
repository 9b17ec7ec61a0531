/*
 * Checks ListenSchemeLoader's built-in schemes in three ways. load must give eight schemes in a
 * fixed order with every field, and a list taken from load can be cleared without harming the next
 * load. get must also answer before load has ever run. clearCache nulls the loader's two static
 * caches through reflection before each test, so no test depends on what an earlier one loaded.
 */
package kd.bos.entity.trace.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ListenSchemeLoaderTest {

	/**
	 * 每个用例从未加载的状态开始
	 */
	@BeforeEach
	void clearCache() throws Exception {
		// Renaming either static field in ListenSchemeLoader makes getDeclaredField throw
		// NoSuchFieldException, and then every test errors in setup. set(null, null) is enough
		// because the fields are static.
		for (String name : new String[] { "listenSchemeMap", "listenSchemeList" }) {
			Field field = ListenSchemeLoader.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	void loadGivesTheBuiltInSchemesInOrder() {
		// String.join writes a null field as the text null, which is why listenerParamMcName reads
		// null. An empty settingFormId leaves two pipes side by side.
		List<String> schemes = ListenSchemeLoader.load().stream()
				.map(s -> String.join("|", s.getId(), s.getName(), s.getName_LangResId(), s.getDesc(),
						s.getDesc_LangResId(), s.getListenerClass(), s.getSettingFormId(), "" + s.isRealtime(),
						"" + s.isDefSelected(), "" + s.getSeq(), s.getListenerParamMcName()))
				.collect(Collectors.toList());
		String listener = "kd.bos.entity.trace.listener.";
		// The expected order does not follow seq: KDErrorListener with seq 90 comes before
		// EntryRowChange with seq 10.
		assertEquals(List.of(
				"DynamicObject_Set|字段值改动|ListenSchemeLoader_0|监听字段值的改动，在字段值改动时输出信息，列出字段原始值、最新值|ListenSchemeLoader_1|"
						+ listener + "DynamicObjectSetListener|bos_dynamicobjectsetparam|true|true|1|null",
				"CallStock|代码调用消耗|ListenSchemeLoader_2|监听代码调用的消耗，处理超过一定时长，输出报告|ListenSchemeLoader_3|"
						+ listener + "CallStockListener|bos_et_callstocklistener|true|false|1|null",
				"MethodRun|方法执行监听|ListenSchemeLoader_4|监听指定方法的执行，输出执行参数和过程变量值|ListenSchemeLoader_5|"
						+ listener + "MethodListener|bos_et_methodlistener|true|false|1|null",
				"KDErrorListener|异常监听|ListenSchemeLoader_6|监听运行中的异常，输出执行参数和过程变量值|ListenSchemeLoader_7|"
						+ listener + "KDErrorListener||false|true|90|null",
				"EntryRowChange|分录行增删|ListenSchemeLoader_8|监听分录行增删改变，在分录行增删时输出信息|ListenSchemeLoader_9|"
						+ listener + "EntryRowChangeListener|bos_entryrowchangeparam|false|false|10|bos.entitytrace.entryrowchange.param",
				"OperateMessageListener|操作提示监听|ListenSchemeLoader_10|监听操作过程中生成的提示信息|ListenSchemeLoader_11|"
						+ listener + "OperateMessageListener||true|false|11|null",
				"CallPluginAudit|插件性能审计|ListenSchemeLoader_12|监听调用插件方法的消耗，处理超过一定时长，输出报告|ListenSchemeLoader_13|"
						+ listener + "CallPluginAuditListener|bos_callpluginauditparam|false|false|12|bos.entitytrace.callpluginaudit.param",
				"ObserveMetrics|可观测埋点|ListenSchemeLoader_18|监听执行，自动上报可观测数据|ListenSchemeLoader_19|"
						+ listener + "ObserveMetricsListener||false|true|15|null"),
				schemes);
	}

	@Test
	void removingFromALoadedListLeavesTheNextLoadWhole() {
		// Clearing the returned list must not empty the cached schemes, so the next load still
		// gives all eight.
		ListenSchemeLoader.load().clear();
		assertEquals(8, ListenSchemeLoader.load().size());
	}

	@Test
	void getFindsASchemeBeforeAnyLoadAndNullForAnUnknownId() {
		// clearCache has nulled the caches, so get must load the schemes on its own here.
		assertEquals("kd.bos.entity.trace.listener.ObserveMetricsListener",
				ListenSchemeLoader.get("ObserveMetrics").getListenerClass());
		assertNull(ListenSchemeLoader.get("NoSuchScheme"));
	}
}
