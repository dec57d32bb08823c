/*
 * Holds string keys shared by the image-saving feature: query and request parameter names, names
 * of values read back from the cloud service response, and the "1"/"0" flag values that go with
 * several of them. Only static string constants are declared, so callers build and read parameter
 * maps by matching entries against these exact strings.
 */
package kd.bos.ext.imc.operation.contant;

public class SaveImageConstant {

	/**
	 * 云服务路径/页面key
	 */
	public static final String page_key = "";

	/**
	 * 查询参数key：单据类型，通名称为准
	 */
	public static final String PARAM_KEY_BILL_TYPE = "billType";

	/**
	 * 查询参数key：单据类型，通标识为准
	 */
	public static final String PARAM_KEY_FORM_ID = "formId";

	/**
	 * 查询参数key：单据单号
	 */
	public static final String PARAM_KEY_BILL_NO = "billNo";

	/**
	 * 查询参数key：单据ID
	 */
	public static final String PARAM_KEY_BILL_ID = "billId";

	/**
	 * 查询参数key：单据操作人
	 */
	public static final String PARAM_KEY_BILL_USER = "billUser";

	/**
	 * 查询参数key：单据操作公司
	 */
	public static final String PARAM_KEY_BILL_COMPANY = "billCompany";

	/**
	 * 查询参数key：单据影像号
	 */
	public static final String PARAM_KEY_BILL_IMAGE_NO = "billImageNo";

	/**
	 * 云服务请求参数key：打印
	 */
	public static final String PARAM_KEY_PRINT = "print";

	/**
	 * 查询参数key：附件面板
	 */
	public static final String PARAM_KEY_ATTACH_PANEL_KEY = "attachPanelKey";

	/**
	 * This key and the attach keys below carry no description here; each value is its constant
	 * name written in camel case.
	 */
	public static final String PARAM_KEY_ATTACH_PANEL_TAB_KEY = "attachPanelTabKey";

	public static final String ATTACH_PANEL_ENTRY_KEY = "attachPanelEntryKey";
	public static final String ATTACH_UID_KEY = "attachUidKey";
	public static final String ATTACH_TYPE_KEY = "attachTypeKey";
	public static final String ATTACH_SUB_TYPE_KEY = "attachSubTypeKey";
	public static final String ATTACH_IS_PAPER_KEY = "attachIsPaperKey";
	public static final String ATTACH_IS_PAPER_REL = "attachIsPaperRel";

	/**
	 * The resource key pairs with the service_sync value below.
	 */
	public static final String PARAM_KEY_RESOURCE = "resource";

	/**
	 * Unlike the other keys, this value is written in snake case, so it must be matched exactly as
	 * written and not inferred from the constant name.
	 */
	public static final String PARAM_KEY_RESOURCE_SERVICE = "service_sync";

	/**
	 * 云服务返回参数key：封面base64
	 */
	public static final String PARAM_KEY_COVER_BASE64 = "coverBase64";

	/**
	 * 云服务返回参数key：封面地址
	 */
	public static final String PARAM_KEY_COVER_PATH = "coverPath";

	/**
	 * 云服务返回参数key：封面类型
	 */
	public static final String PARAM_KEY_COVER_TYPE = "coverType";

	/**
	 * 云服务返回参数Key：影像列表
	 */
	public static final String PARAM_KEY_ATTACH_LIST = "attachList";

	/**
	 * 云服务返回参数key：文件地址
	 */
	public static final String PARAM_KEY_FILE_PATH = "filePath";

	/**
	 * 云服务返回参数key：文件名称
	 */
	public static final String PARAM_KEY_FILE_NAME = "fileName";

	/**
	 * 云服务返回参数key：文件类型
	 */
	public static final String PARAM_KEY_FILE_EXT = "fileExt";

	/**
	 * 云服务返回参数key：是否需要生成封面
	 */
	public static final String PARAM_KEY_NEED_COVER = "needCover";

	/**
	 * Flags are carried as the strings "1" and "0", not booleans. For example,
	 * PARAM_KEY_NEED_COVER_YES.equals(value) is true only for "1", while a null or "true" value
	 * matches neither the YES nor the NO constant.
	 */
	public static final String PARAM_KEY_NEED_COVER_YES = "1";

	public static final String PARAM_KEY_NEED_COVER_NO = "0";

	/**
	 * 云服务返回参数key：是否需要保存影像
	 */
	public static final String PARAM_KEY_NEED_ATTACH = "needAttach";

	/**
	 * needAttach uses the same "1"/"0" string pair as needCover.
	 */
	public static final String PARAM_KEY_NEED_ATTACH_YES = "1";

	public static final String PARAM_KEY_NEED_ATTACH_NO = "0";

	/**
	 * 云服务请求参数Key：仅附加附件模式
	 */
	public static final String PARAM_KEY_APPEND_ATTACH_ONLY = "appendAttachOnly";

	/**
	 * appendAttachOnly follows the same string convention, with "1" meaning only-append mode.
	 */
	public static final String PARAM_KEY_APPEND_ATTACH_ONLY_YES = "1";

	public static final String PARAM_KEY_APPEND_ATTACH_ONLY_NO = "0";

	/**
	 * 云服务请求参数Key：是否同步，1是，0否
	 */
	public static final String PARAM_KEY_SYNC_AWS = "syncAws";

	/**
	 * As its description says, "1" means synchronize and "0" means do not.
	 */
	public static final String PARAM_KEY_SYNC_AWS_YES = "1";

	public static final String PARAM_KEY_SYNC_AWS_NO = "0";

	/**
	 * 收费电子影像，账单类型
	 */
	public static final String PARAM_KEY_BILL_ENTRY_TYPE = "billEntryType";

	/**
	 * 收费电子影像，账单ID
	 */
	public static final String PARAM_KEY_BILL_ENTRY_ID = "billEntryId";

	/**
	 * 收费电子影像，账单流水号
	 */
	public static final String PARAM_KEY_BILL_ENTRY_SERIAL_NO = "billEntrySerialNo";

	/**
	 * 保存影像插件配置
	 */
	public static final String PARAM_KEY_SAVE_IMAGE_CONFIG = "saveImageConfig";

	/**
	 * 发票面板标识
	 */
	public static final String PARAM_KEY_INVOICE_PANEL_KEY = "invoicePanelKey";

	/**
	 * 发票数量
	 */
	public static final String PARAM_KEY_INVOICE_SIZE = "invoiceSize";
}
