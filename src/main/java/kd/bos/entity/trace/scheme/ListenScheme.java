/*
 * One trace listen scheme as ListenSchemeLoader fills it: a plain bean.
 */
package kd.bos.entity.trace.scheme;

/**
 * 监听统计方案
 */
public class ListenScheme {
	/**
	 * 唯一标识
	 */
	private String id;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 名称的多语言资源id
	 */
	private String name_LangResId;

	/**
	 * 描述
	 */
	private String desc;

	/**
	 * 描述的多语言资源id
	 */
	private String desc_LangResId;

	/**
	 * 监听处理类
	 */
	private String listenerClass;

	/**
	 * 参数设置表单
	 */
	private String settingFormId;

	/**
	 * 是否实时方案
	 */
	private boolean realtime;

	/**
	 * 是否默认勾选
	 */
	private boolean defSelected;

	/**
	 * 排序
	 */
	private int seq;

	/**
	 * 从参数配置MC中读取参数的名称
	 */
	private String listenerParamMcName;

	/**
	 * This is the id ListenSchemeLoader.get finds a scheme by, as ObserveMetrics in TraceExample
	 * and the tests.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Resource id for the name. ListenSchemeLoaderTest expects each scheme's name and description
	 * ids to be consecutive, as ListenSchemeLoader_0 and ListenSchemeLoader_1.
	 */
	public String getName_LangResId() {
		return name_LangResId;
	}

	public void setName_LangResId(String name_LangResId) {
		this.name_LangResId = name_LangResId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc_LangResId() {
		return desc_LangResId;
	}

	public void setDesc_LangResId(String desc_LangResId) {
		this.desc_LangResId = desc_LangResId;
	}

	/**
	 * Fully qualified class name. TraceExample loads it with Class.forName, calls its no-argument
	 * constructor and casts the result to AbstractEntityTraceListener.
	 */
	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}

	/**
	 * For the built-in schemes that have no form, KDErrorListener and OperateMessageListener,
	 * ListenSchemeLoaderTest expects an empty string here, not null.
	 */
	public String getSettingFormId() {
		return settingFormId;
	}

	public void setSettingFormId(String settingFormId) {
		this.settingFormId = settingFormId;
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	public boolean isDefSelected() {
		return defSelected;
	}

	public void setDefSelected(boolean defSelected) {
		this.defSelected = defSelected;
	}

	/**
	 * This is not the order load gives: the expected list has seq 90 ahead of 10.
	 */
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Null for six of the eight built-in schemes; in ListenSchemeLoaderTest only EntryRowChange
	 * and CallPluginAudit set it.
	 */
	public String getListenerParamMcName() {
		return listenerParamMcName;
	}

	public void setListenerParamMcName(String listenerParamMcName) {
		this.listenerParamMcName = listenerParamMcName;
	}
}
