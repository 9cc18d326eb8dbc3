/*
 * Validates and completes tax-file rows during a person data import, driven by the import
 * framework's plugin hooks. setDataBaseSelectProp widens the salary-file fields that get loaded,
 * and fillBasedataWithSpecialUseStatus accepts referenced orgs and salary files only when their
 * enable value is "1". afterAssembleData walks every assembled row and rejects rows whose tax
 * region lacks the tax calculation service, whose tax number repeats, or whose combo values fall
 * outside that region's list. Rows without a salary file are checked against their own salary-file
 * fields, then checked as one batch for overlapping date ranges; rows with one get the person
 * copied from it. The two number sets live on the instance, so duplicates are found across all
 * rows one plugin object handles.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.dataport.IPersonImportPlugin;
import kd.swc.hsas.business.dataport.ImportRowInfo;
import kd.swc.hsas.business.dataport.PersonImportLogger;
import kd.swc.hsas.business.dataport.SalaryFileImportPlugin;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 个税档案导入插件类
 */
public class TaxFileImportPlugin implements IPersonImportPlugin {

	/**
	 * Lower bound (the epoch) used in place of a missing start date in isDateRangeOverlap.
	 */
	public static final Date MIN_DATE = new Date(0);

	/**
	 * Upper bound used for a missing end date, and as the open end of an imported tax file's range
	 * in validateTaxFileBsedDate.
	 */
	public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

	/**
	 * 缓存已导入的发薪档案编码
	 */
	private Set<String> salaryNumbers = Sets.newHashSetWithExpectedSize(16);

	/**
	 * Tax-file numbers already seen by this instance; Set.add returning false marks a repeat
	 * within the Excel.
	 */
	private Set<String> taxNumbers = Sets.newHashSetWithExpectedSize(16);

	// 地区编码与应用编码的对应关系
	private static Map<String, String> regionApp = Maps.newHashMapWithExpectedSize(4);

	public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);

	/**
	 * Combo fields whose allowed values are loaded per tax region from the service rather than
	 * from metadata; getBaseDataValue and validateComboItem both iterate this list.
	 */
	private List<String> DIY_COMBO_PROP = Lists.newArrayList("taxpayertype", "emptype");
	static {
		// The only region number given an app code; generateNumber skips any region missing from
		// this map.
		regionApp.put("001", "itc");
	}


	/**
	 * Only for the salary-file entity, asks the framework to also load effective dates, employee
	 * number, position info and payroll region, so the assembled salary-file objects carry them.
	 */
	@Override
	public void setDataBaseSelectProp(String billNo, Set<String> selectPropSet) {
		if ("hsas_salaryfile".equals(billNo)) {
			selectPropSet.add("bsed");
			selectPropSet.add("bsled");
			selectPropSet.add("employee.empnumber");
			selectPropSet.add("addtaxfilecheckbox");
			selectPropSet.add("empposinfo");
			selectPropSet.add("empposinfo.id");
			selectPropSet.add("payrollregion.number");
			selectPropSet.add("payrollregion.id");
		}
	}

	/**
	 * 这里是后处理，如有特殊情况需改动特殊处理；
	 */
	@Override
	public void afterAssembleData(Map<String, Object> fillBaseDataConfigs,
								  Map<String, Object> fillBaseData, PersonImportLogger importLogger,
								  List<ImportRowInfo> importRows) {
		long begin = System.currentTimeMillis();
		logger.info("cyh afterAssembleData start size = " + importRows.size());
		importLogger.getLogCache().keySet();
		// Rows with no salary file that passed validateData; they are checked together after the
		// loop so one relation query covers them all.
		List<ImportRowInfo> validateTaxBsedRows = Lists.newArrayListWithCapacity(importRows.size());
		Map<DynamicObject,Integer> dataIndexs = Maps.newHashMapWithExpectedSize(importRows.size());
		// Combo lists for every region in the batch are fetched once, before the loop, rather than
		// per row.
		HashBasedTable<Long, String, List<ComboItem>> taxComboTable = getBaseDataValue(importRows);

		for (ImportRowInfo rowInfo : importRows) {
			Map<String, DynamicObject> dyObjs = rowInfo.getDyobjs();
			// Rows without assembled objects or without a tax-file object are skipped and never
			// indexed for generateNumber.
			if (CollectionUtils.isEmpty(dyObjs)) {
				continue;
			}
			DynamicObject taxFileDyobj = dyObjs.get("hsas_taxfiletmp");
			if (taxFileDyobj == null) {
				continue;
			}

			//缓存下结果需要用到
			dataIndexs.put(taxFileDyobj, Integer.valueOf(rowInfo.getRowIndex()));

			DynamicObject salaryFileDyobj = dyObjs.get("hsas_salaryfile");
			//国家/地区的个税云服务未启用，不能导入该国家/地区的个税档案。
			if (0 != (taxFileDyobj.getLong("taxregion.id"))) {
				Boolean calEnable = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(taxFileDyobj.getLong("taxregion.id"));
				if(!calEnable){
					// Each failing check logs one row error and moves to the next row, so this
					// loop reports at most one error per row.
					importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
							MessageFormat.format(ResManager.loadKDString("国家/地区“{0}”没有启用个税云服务，无法引入该国家/地区的人员个税档案。", "TaxFileImportPlugin_12", "swc-hsas-business", new Object[0]),
									taxFileDyobj.getString("taxregion.name")));
					continue;
				}
			}
			//1、Excel中个税档案的“个税编码”必须唯一
			if (!validateTaxNumber(taxFileDyobj, rowInfo, importLogger)) {
				continue;
			}
			// 2 单选类型的字段填写的值必须存在于设置的下拉列表值内
			if (!validateComboItem(taxFileDyobj, rowInfo, importLogger, taxComboTable)) {
				continue;
			}

			if (salaryFileDyobj == null) {
				// 没有对应的薪资档案时，校验发薪档案信息
				if (!validateData(taxFileDyobj,rowInfo,importLogger)) {
					continue;
				}
				validateTaxBsedRows.add(rowInfo);
				continue;
			}
			// Rows that already have a salary file skip validateData and only take over its
			// person.
			fillDyobj(salaryFileDyobj, taxFileDyobj);
		}

		//6、同一个发薪档案在同一时间段内只能有一个处于正常算税状态的个税档案。
		if(!CollectionUtils.isEmpty(validateTaxBsedRows)) {
			TaxFileImportPlugin.this.validateTaxFileBsedDate(validateTaxBsedRows, importLogger);
		}
		// Runs over every indexed tax file, including rows rejected above.
		generateNumber(dataIndexs, importLogger);

		long end = System.currentTimeMillis();
		logger.info("cyh afterAssembleData spend : " + (end - begin));
	}



	/**
	 * Collects the distinct region ids of rows that have a tax file with a region, then lets
	 * TaxFileServiceHelper fill a table keyed by region id and field name with the allowed combo
	 * items; a region the service returns nothing for has no cells.
	 */
	@NotNull
	private HashBasedTable<Long, String, List<ComboItem>> getBaseDataValue(List<ImportRowInfo> importRows) {
		//获取国家id
		Set<Long> countryIds = importRows.stream().filter(rowInfo -> {
					Map<String, DynamicObject> dyObjs = rowInfo.getDyobjs();
					if (CollectionUtils.isEmpty(dyObjs)) {
						return false;
					}
					DynamicObject taxFile = dyObjs.get("hsas_taxfiletmp");
					// Filtering on a present region here keeps the following map step from reading
					// a region id off a row that has none.
					return taxFile != null && taxFile.get("taxregion") != null;
				}).map(rowInfo -> rowInfo.getDyobjs().get("hsas_taxfiletmp").getLong("taxregion.id"))
				.collect(Collectors.toSet());
		//获取地区表数据
		HashBasedTable<Long, String, List<ComboItem>> taxComboTable = HashBasedTable.create();
		TaxFileServiceHelper.generateTaxComboTable(taxComboTable, DIY_COMBO_PROP,countryIds);
		return taxComboTable;
	}


	/**
	 * Groups the tax files by region number, keeping the order in which they were first met.
	 */
	private void generateNumber(Map<DynamicObject,Integer> dataIndexs, PersonImportLogger importLogger){
		Map<String,List<DynamicObject>> regionFiles = Maps.newLinkedHashMapWithExpectedSize(2);
		for (Map.Entry<DynamicObject,Integer> rowInfoEntry : dataIndexs.entrySet()) {
			DynamicObject taxFile = rowInfoEntry.getKey();
			//地区分类
			List<DynamicObject> taxFiles = regionFiles.computeIfAbsent(taxFile.getString("taxregion.number"),k-> new ArrayList<>(10));
			taxFiles.add(taxFile);
		}
		for (Map.Entry<String,List<DynamicObject>> regionEntry : regionFiles.entrySet()) {
			String regionNumber = regionEntry.getKey();
			// Regions without an app code in regionApp are skipped.
			String appNumber = regionApp.get(regionNumber);
			if(StringUtils.isEmpty(appNumber)){
				continue;
			}
			List<DynamicObject> files = regionEntry.getValue();
			if(CollectionUtils.isEmpty(files)){
				continue;
			}
		}
	}

	/**
	 * 校验Excel中个税档案编码是否重复
	 */
	private boolean validateTaxNumber(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
		// Empty numbers are neither recorded nor rejected. A non-empty number passes only the
		// first time it is added: if rows 3 and 7 both carry T01, row 3 passes and row 7 gets the
		// duplicate error.
		String taxNumber = taxFileDyobj.getString("number");
		if(!StringUtils.isEmpty(taxNumber) && !taxNumbers.add(taxNumber)){
			importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
					MessageFormat.format(ResManager.loadKDString("Excel中已存在个税档案编码为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_6", "swc-hsas-business", new Object[0]),taxNumber));
			return false;
		}
		return true;
	}

	/**
	 * Rows without a tax region pass unchecked. For each field in DIY_COMBO_PROP that holds a
	 * value, the value must equal one of the ComboItem values cached for the row's region and that
	 * field. The first mismatch logs an error naming the region, the value and the field label,
	 * and returns false.
	 */
	private boolean validateComboItem(DynamicObject taxFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger,  HashBasedTable<Long, String, List<ComboItem>> taxComboTable) {
		if (taxFileDyobj.get("taxregion") == null) {
			return true;
		}
		long countryId = taxFileDyobj.getLong("taxregion.id");
		for (String prop : DIY_COMBO_PROP) {
			LocaleString displayName = ((MainEntityType) taxFileDyobj.getDataEntityType()).getProperty(prop).getDisplayName();
			List<ComboItem> comboItems = taxComboTable.get(countryId, prop);
			if (taxFileDyobj.get(prop) != null) {
				List<String> keyMap = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
				if (!keyMap.contains(taxFileDyobj.getString(prop))) {
					importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
							MessageFormat.format(ResManager.loadKDString("{0}不存在编码为{1}的“{2}”。", "TaxFileImportPlugin_10", "swc-hsas-business", new Object[0]),
									taxFileDyobj.getString("taxregion.name"), taxFileDyobj.getString(prop),displayName.getLocaleValue()));
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Loads existing tax-file relations for all pending rows' salary-file ids in one call. A row
	 * is flagged when any relation not in status "E" overlaps the range from the row's start date
	 * to MAX_DATE. Only the first overlapping relation is reported for each row.
	 */
	private void validateTaxFileBsedDate(List<ImportRowInfo> validateTaxBsedRows, PersonImportLogger importLogger) {
		//查询是否已存在同一时间段其他个税档案
		Set<Long> salaryFileIds = validateTaxBsedRows.stream().map(
				rowInfo -> rowInfo.getDyobjs().get("hsas_taxfiletmp").getLong("salaryfile.id")).
				collect(Collectors.toSet());
		// number feeds the error message, status the filter, and bsed/bsled the overlap test.
		Set<String> props = Sets.newHashSet("boid","id","bsed","bsled","number","status");
		Map<Long, List<DynamicObject>> salaryTaxFileMap = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(salaryFileIds,props);
		// No existing relations at all means every pending row passes.
		if(CollectionUtils.isEmpty(salaryTaxFileMap)){
			return;
		}
		for(ImportRowInfo rowInfo : validateTaxBsedRows){
			DynamicObject taxFile = rowInfo.getDyobjs().get("hsas_taxfiletmp");
			List<DynamicObject> taxFileRels = salaryTaxFileMap.get(taxFile.getLong("salaryfile.id"));
			if(CollectionUtils.isEmpty(taxFileRels)){
				continue;
			}
			Date bsed = taxFile.getDate("bsed");
			for (DynamicObject taxFileRel: taxFileRels) {
				if(SWCStringUtils.equals(taxFileRel.getString("status"),"E")){
					continue;
				}
				// The imported file is treated as open-ended, so this overlaps exactly when its
				// start is not after the relation's end. A relation ending before that start
				// passes; one with no end date always overlaps.
				if(isDateRangeOverlap(bsed,MAX_DATE,taxFileRel.getDate("bsed"),taxFileRel.getDate("bsled"))){
					importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
							MessageFormat.format(ResManager.loadKDString("在同一时间段内已关联正常算税的个税档案{0}，请重新选择。", "TaxFileImportPlugin_4", "swc-hsas-business", new Object[0]), taxFileRel.getString("number")));
					break;
				}
			}
		}
	}

	/**
	 * 判断两个时间段是否有交叉，空的开始日期按最小日期处理，空的结束日期按最大日期处理
	 */
	public static boolean isDateRangeOverlap(Date effectDate, Date expireDate, Date anotherEffectDate,
			Date anotherExpireDate) {

		// Nulls are widened to the extreme dates, so a missing bound never shortens a range.
		effectDate = (null == effectDate) ? MIN_DATE : effectDate;
		expireDate = (null == expireDate) ? MAX_DATE : expireDate;
		anotherEffectDate = (null == anotherEffectDate) ? MIN_DATE : anotherEffectDate;
		anotherExpireDate = (null == anotherExpireDate) ? MAX_DATE : anotherExpireDate;

		// Bounds are inclusive: ranges overlap unless one starts strictly after the other ends. A
		// range ending at instant t and another starting at t therefore count as overlapping.
		return !(effectDate.after(anotherExpireDate) || (expireDate.before(anotherEffectDate)));
	}

	/**
	 * Builds a fresh, empty hrpi_person object holding only the id and number of the salary file's
	 * employee person, and sets it as the tax file's person.
	 */
	private void fillDyobj(DynamicObject salaryFileDyobj, DynamicObject taxFileDyobj) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hrpi_person");
		DynamicObject person = serviceHelper.generateEmptyDynamicObject();
		person.set("id", salaryFileDyobj.getLong("employee.person.id"));
		person.set("number", salaryFileDyobj.getString("employee.person.number"));
		taxFileDyobj.set("person", person);
	}

	/**
	 * Checks run in order. The salary-file number must be present and new to this instance; the
	 * person number, when given, must equal the salary file's employee number; and the tax region
	 * number must equal the salary file's payroll region number. Each failure logs one error and
	 * returns false.
	 */
	private boolean validateData(DynamicObject taxFileDyobj, ImportRowInfo rowInfo,
			PersonImportLogger importLogger) {

		String salaryNumber = taxFileDyobj.getString("salaryfile.number");
		if (StringUtils.isEmpty(salaryNumber)) {
			importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
					MessageFormat.format(ResManager.loadKDString("发薪档案编码不能为空，请修改。", "TaxFileImportPlugin_7", "swc-hsas-business", new Object[0]),
							salaryNumber));
			return false;
		}
		// The number is recorded even if a later check in this method fails, so a later row
		// reusing it is still reported as a duplicate.
		if (!this.salaryNumbers.add(salaryNumber)) {
			importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
					MessageFormat.format(ResManager.loadKDString("Excel中已存在发薪档案编码为“{0}”的数据，请勿重复使用。", "TaxFileImportPlugin_5", "swc-hsas-business", new Object[0]),
							salaryNumber));
			return false;
		}

		String salaryPersonNum = taxFileDyobj.getString("salaryfile.employee.empnumber");
		String personNum = taxFileDyobj.getString("person.number");
		// A missing person number skips the match check.
		if (personNum != null) {
			if (!SWCStringUtils.equals(salaryPersonNum, personNum)) {
				importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
						MessageFormat.format(ResManager.loadKDString("薪资档案的人员编码{0}与个税人员编码{1}不匹配，请修改。", "TaxFileImportPlugin_2", "swc-hsas-business", new Object[0]),
								salaryPersonNum, personNum));
				return false;
			}
		}
		String payRollRegion = taxFileDyobj.getString("salaryfile.payrollregion.number");
		String taxRegion = taxFileDyobj.getString("taxregion.number");
		if (!SWCStringUtils.equals(payRollRegion, taxRegion)) {
			importLogger.putRowError(Integer.valueOf(rowInfo.getRowIndex()),
					MessageFormat.format(ResManager.loadKDString("个税管理属地“{0}”与薪资档案的发薪管理属地“{1}”不一致，请修改。", "TaxFileImportPlugin_3", "swc-hsas-business", new Object[0]), taxRegion,
							payRollRegion));
			return false;
		}
		return true;
	}


	/**
	 * 当编码存在特殊规则需要设置，同时需要查询基础资料业务状态时，需要额外实现该方法，自行填充基础资料 dyobj.set(fieldId,basedataDyObj);
	 * 
	 * 返回true：该基础资料已填充 返回false：该基础资料未填充，导入框架自行查找填充
	 * 
	 */
	@Override
	public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj, DynamicObject basedataDyObj,
													int rowIndex, PersonImportLogger importLogger) {

		// Returns true for adminorg, attachadminorg and salaryfile whether the reference was set
		// or an error was logged, so the framework does not fill those fields itself; any other
		// field returns false.
		String fieldId = dp.getName();
		boolean isBreak = false;
		switch(fieldId){
		case "attachadminorg":
		case "adminorg":
			isBreak=true;
			// Only an enable value of "1" is accepted; otherwise the field stays unset and the row
			// gets an error naming the field.
			if(SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")){
				dyobj.set(fieldId, basedataDyObj);
			}else{
				importLogger.putRowError(Integer.valueOf(rowIndex),
						String.format(ResManager.loadKDString("基础资料(%s)业务状态≠已启用。", "TaxFileImportPlugin_1", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
			}
			break;
		case "salaryfile":
			isBreak=true;
			if(SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")){
				dyobj.set(fieldId, basedataDyObj);
			}else{
				importLogger.putRowError(Integer.valueOf(rowIndex),
						String.format(ResManager.loadKDString("基础资料(%s)使用状态≠可用。", "TaxFileImportPlugin_0", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
			}
			break;
		}
		return isBreak;
	}

}
