/*
 * Builds the built-in trace listen schemes once, on first use, and serves them either as a fresh
 * list or by id. loadFromXML, which is synchronized, fills both the cached list and an id-keyed
 * map in one pass; load returns a copy of the list, and get triggers the build when the map is
 * still null. Each create method fills one ListenScheme with an id, a localized name and
 * description and their resource ids, the listener class name, a settings form, the realtime and
 * default-selected flags, and a sort number.
 */
package kd.bos.entity.trace.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内置的监听统计方案
 */
public class ListenSchemeLoader {
	/**
	 * Static caches that stay null until the first build; after that they are shared by all
	 * callers.
	 */
	private static volatile Map<String, ListenScheme> listenSchemeMap;

	private static List<ListenScheme> listenSchemeList;

	private static final String BOS_ENTITY_TRACE = "bos-entity-trace";

	private ListenSchemeLoader() {
	}

	/**
	 * 加载全部统计方案
	 */
	public static List<ListenScheme> load() {
		// The copy lets callers add or remove entries without changing the cache, although the
		// scheme objects inside are shared.
		return new ArrayList<>(loadFromXML());
	}

	/**
	 * 根据id获取方案
	 * @param schemeId 方案id
	 * @return 方案，不存在时返回null
	 */
	public static ListenScheme get(String schemeId) {
		// Lazy build for lookups made before any call to load.
		if (listenSchemeMap == null) {
			loadFromXML();
		}
		// An unknown id returns null.
		return listenSchemeMap.get(schemeId);
	}

	/**
	 * 初始化内置方案列表及id索引
	 */
	private synchronized static List<ListenScheme> loadFromXML() {
		// Because the method is synchronized, concurrent first callers build the list only once;
		// later callers get the same cached list.
		if (listenSchemeList == null) {
			listenSchemeList = new ArrayList<>(7);

			// The order of addition sets the order of the returned list, whatever the seq values
			// are.
			listenSchemeList.add(createDynamicObjectSetScheme());

			listenSchemeList.add(createCallStockScheme());

			// 加载方法匹配执行监听
			listenSchemeList.add(createMethodRunScheme());

			// 异常监听
			listenSchemeList.add(createExceptionScheme());

			// 分录行增加删除监听
			listenSchemeList.add(createEntryRowScheme());

			// 操作提示监听
			listenSchemeList.add(createOpMessageScheme());

			// 插件性能审计监听（从参数配置MC中读取参数）
			listenSchemeList.add(createCallPluginAuditScheme());

			// 可观测埋点监听（按操作录集耗时）
			listenSchemeList.add(createObserveMetricsScheme());

			// Keyed by scheme id; if two schemes shared an id, the one added later would replace
			// the earlier one. All ids here differ.
			Map<String, ListenScheme> schemeMap = new HashMap<>(listenSchemeList.size());
			for (ListenScheme listenScheme : listenSchemeList) {
				schemeMap.put(listenScheme.getId(), listenScheme);
			}
			listenSchemeMap = schemeMap;
		}
		return listenSchemeList;
	}

	/**
	 * 创建字段值改动监听Scheme
	 */
	private static ListenScheme createDynamicObjectSetScheme() {
		ListenScheme dynamic = new ListenScheme();
		// 唯一标识
		dynamic.setId("DynamicObject_Set");
		String name_ResId = "ListenSchemeLoader_0";
		// The Chinese text is the default, looked up by resource id in the bos-entity-trace
		// project; the resource id is stored next to the resolved text.
		String name = ResManager.getLocaleString("字段值改动", name_ResId, BOS_ENTITY_TRACE);
		dynamic.setName(name);
		dynamic.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_1";
		String desc = ResManager.getLocaleString("监听字段值的改动，在字段值改动时输出信息，列出字段原始值、最新值",
				desc_ResId, BOS_ENTITY_TRACE);
		dynamic.setDesc(desc);
		dynamic.setDesc_LangResId(desc_ResId);
		// 监听处理类
		dynamic.setListenerClass("kd.bos.entity.trace.listener.DynamicObjectSetListener");
		// Id of the form that edits this scheme's parameters.
		dynamic.setSettingFormId("bos_dynamicobjectsetparam");
		// 实时方案
		dynamic.setRealtime(true);
		// 默认分析方案，勾选
		dynamic.setDefSelected(true);
		// 排序
		dynamic.setSeq(1);
		return dynamic;
	}

	/**
	 * 创建代码调用消耗Scheme
	 */
	private static ListenScheme createCallStockScheme() {
		ListenScheme stock = new ListenScheme();
		// 唯一标识
		stock.setId("CallStock");
		String name_ResId = "ListenSchemeLoader_2";
		String name = ResManager.getLocaleString("代码调用消耗", name_ResId, BOS_ENTITY_TRACE);
		stock.setName(name);
		stock.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_3";
		String desc = ResManager.getLocaleString("监听代码调用的消耗，处理超过一定时长，输出报告",
				desc_ResId, BOS_ENTITY_TRACE);
		stock.setDesc(desc);
		stock.setDesc_LangResId(desc_ResId);
		// 监听处理类
		stock.setListenerClass("kd.bos.entity.trace.listener.CallStockListener");
		stock.setSettingFormId("bos_et_callstocklistener");
		// 实时方案
		stock.setRealtime(true);
		// 默认分析方案，不勾选
		stock.setDefSelected(false);
		// 排序
		stock.setSeq(1);
		// CallStock has the same seq, 1, as the field-change scheme and MethodRun.
		return stock;
	}

	/**
	 * 创建方法监听，创建 id="MethodRun" 的方案。
	 */
	private static ListenScheme createMethodRunScheme() {
		ListenScheme methodRun = new ListenScheme();
		// 唯一标识
		methodRun.setId("MethodRun");
		String name_ResId = "ListenSchemeLoader_4";
		String name = ResManager.getLocaleString("方法执行监听", name_ResId, BOS_ENTITY_TRACE);
		methodRun.setName(name);
		methodRun.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_5";
		String desc = ResManager.getLocaleString("监听指定方法的执行，输出执行参数和过程变量值",
				desc_ResId, BOS_ENTITY_TRACE);
		methodRun.setDesc(desc);
		methodRun.setDesc_LangResId(desc_ResId);
		// 监听处理类
		methodRun.setListenerClass("kd.bos.entity.trace.listener.MethodListener");
		methodRun.setSettingFormId("bos_et_methodlistener");
		// MethodRun runs in real time and is not selected by default.
		methodRun.setRealtime(true);
		methodRun.setDefSelected(false);
		methodRun.setSeq(1);
		return methodRun;
	}

	/**
	 * 创建异常调用监听Scheme
	 */
	private static ListenScheme createExceptionScheme() {
		ListenScheme exception = new ListenScheme();
		// 唯一标识
		exception.setId("KDErrorListener");
		String name_ResId = "ListenSchemeLoader_6";
		String name = ResManager.getLocaleString("异常监听", name_ResId, BOS_ENTITY_TRACE);
		exception.setName(name);
		exception.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_7";
		String desc = ResManager.getLocaleString("监听运行中的异常，输出执行参数和过程变量值",
				desc_ResId, BOS_ENTITY_TRACE);
		exception.setDesc(desc);
		exception.setDesc_LangResId(desc_ResId);
		// 监听处理类
		exception.setListenerClass("kd.bos.entity.trace.listener.KDErrorListener");
		// An empty settings form id is also used for the operation-message and observe-metrics
		// schemes, none of which has a parameter form here.
		exception.setSettingFormId("");
		// 非实时
		exception.setRealtime(false);
		// 默认分析方案，勾选
		exception.setDefSelected(true);
		// 排序
		exception.setSeq(90);
		return exception;
	}

	/**
	 * 创建分录行增删监听Scheme
	 */
	private static ListenScheme createEntryRowScheme() {
		ListenScheme entryRow = new ListenScheme();
		// 唯一标识
		entryRow.setId("EntryRowChange");
		String name_ResId = "ListenSchemeLoader_8";
		String name = ResManager.getLocaleString("分录行增删", name_ResId, BOS_ENTITY_TRACE);
		entryRow.setName(name);
		entryRow.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_9";
		String desc = ResManager.getLocaleString("监听分录行增删改变，在分录行增删时输出信息",
				desc_ResId, BOS_ENTITY_TRACE);
		entryRow.setDesc(desc);
		entryRow.setDesc_LangResId(desc_ResId);
		// 监听处理类
		entryRow.setListenerClass("kd.bos.entity.trace.listener.EntryRowChangeListener");
		entryRow.setSettingFormId("bos_entryrowchangeparam");
		entryRow.setRealtime(false);
		entryRow.setDefSelected(false);
		entryRow.setSeq(10);
		// Only this scheme and the plugin-audit scheme set a parameter MC name.
		entryRow.setListenerParamMcName("bos.entitytrace.entryrowchange.param");
		return entryRow;
	}

	/**
	 * 操作提示监听调用监听Scheme
	 */
	private static ListenScheme createOpMessageScheme() {
		ListenScheme opMessage = new ListenScheme();
		// 唯一标识
		opMessage.setId("OperateMessageListener");
		String name_ResId = "ListenSchemeLoader_10";
		String name = ResManager.getLocaleString("操作提示监听", name_ResId, BOS_ENTITY_TRACE);
		opMessage.setName(name);
		opMessage.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_11";
		String desc = ResManager.getLocaleString("监听操作过程中生成的提示信息",
				desc_ResId, BOS_ENTITY_TRACE);
		opMessage.setDesc(desc);
		opMessage.setDesc_LangResId(desc_ResId);
		// 监听处理类
		opMessage.setListenerClass("kd.bos.entity.trace.listener.OperateMessageListener");
		opMessage.setSettingFormId("");
		// 实时方案
		opMessage.setRealtime(true);
		// 默认分析方案，不勾选
		opMessage.setDefSelected(false);
		// 排序
		opMessage.setSeq(11);
		return opMessage;
	}

	/**
	 * 插件性能审计监听
	 */
	private static ListenScheme createCallPluginAuditScheme() {
		ListenScheme callPluginAudit = new ListenScheme();
		// 唯一标识
		callPluginAudit.setId("CallPluginAudit");
		String name_ResId = "ListenSchemeLoader_12";
		String name = ResManager.getLocaleString("插件性能审计", name_ResId, BOS_ENTITY_TRACE);
		callPluginAudit.setName(name);
		callPluginAudit.setName_LangResId(name_ResId);
		// 描述
		String desc_ResId = "ListenSchemeLoader_13";
		String desc = ResManager.getLocaleString("监听调用插件方法的消耗，处理超过一定时长，输出报告",
				desc_ResId, BOS_ENTITY_TRACE);
		callPluginAudit.setDesc(desc);
		callPluginAudit.setDesc_LangResId(desc_ResId);
		// 监听处理类
		callPluginAudit.setListenerClass("kd.bos.entity.trace.listener.CallPluginAuditListener");
		callPluginAudit.setSettingFormId("bos_callpluginauditparam");
		// 非实时
		callPluginAudit.setRealtime(false);
		// 默认分析方案，不勾选
		callPluginAudit.setDefSelected(false);
		// 排序
		callPluginAudit.setSeq(12);
		// The plugin-audit listener takes its parameters from this MC name.
		callPluginAudit.setListenerParamMcName("bos.entitytrace.callpluginaudit.param");
		return callPluginAudit;
	}

	/**
	 * 可观测埋点监听（按操作录集耗时）
	 */
	private static ListenScheme createObserveMetricsScheme() {
		ListenScheme observeMetrics = new ListenScheme();
		// 唯一标识
		observeMetrics.setId("ObserveMetrics");
		String name_ResId = "ListenSchemeLoader_18";
		String name = ResManager.getLocaleString("可观测埋点", name_ResId, BOS_ENTITY_TRACE);
		observeMetrics.setName(name);
		observeMetrics.setName_LangResId(name_ResId);

		String desc_ResId = "ListenSchemeLoader_19";
		String desc = ResManager.getLocaleString("监听执行，自动上报可观测数据",
				desc_ResId, BOS_ENTITY_TRACE);
		observeMetrics.setDesc(desc);
		observeMetrics.setDesc_LangResId(desc_ResId);

		// Binds the scheme to ObserveMetricsListener; it is not realtime, is selected by default
		// and has sort number 15.
		observeMetrics.setListenerClass("kd.bos.entity.trace.listener.ObserveMetricsListener");
		observeMetrics.setSettingFormId("");
		observeMetrics.setRealtime(false);
		observeMetrics.setDefSelected(true);
		observeMetrics.setSeq(15);
		return observeMetrics;
	}
}
