/*
 * Defines, as ImportEntityRel objects built from fixed field arrays, which entities, fields and
 * save operations each person import or export uses. Import relations carry an operation map from
 * opRel that gives every entity the save operation, and export relations are built without one.
 * The salary-file-with-tax variants add a second entity, the tax-file temp entity for import or
 * the tax file for export. That entity is built with the salary file entity and the salaryfile
 * field, and for import also with the switch field. A helper also extracts the file name from an
 * import URL.
 */
package kd.swc.hsas.business.dataport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/**
 * 人员导入、导出的实体关系：导入哪些实体、各实体的哪些字段、辅助实体如何挂在主实体上，以及保存各实体
 * 所用的操作。
 * <p>
 * 字段写法：普通字段写字段标识（如 "bsed"）；基础资料写"字段.导入属性"（如 "org.number"），模板
 * 按导入属性生成一列，导入时按该属性查找基础资料。
 */
public class PersonImportHelper {

    /**
     * Application id passed to every ImportEntity built here.
     */
    private static final String APP_ID = "hsas";

    private static final String PERSON = "hsas_person";

    private static final String SALARY_FILE = "hsas_salaryfile";

    private static final String TAX_FILE_TMP = "hsas_taxfiletmp";

    /**
     * Used only by the export relation, while imports go through TAX_FILE_TMP.
     */
    private static final String TAX_FILE = "itc_taxfile";

    // 薪资档案中指向个税档案临时数据的字段
    private static final String SALARY_FILE_FIELD = "salaryfile";

    // 薪资档案上"同时创建人员个税档案"的开关字段
    private static final String ADD_TAX_FILE_SWITCH = "addtaxfilecheckbox";

    /**
     * The only operation opRel assigns, to every entity.
     */
    private static final String OP_SAVE = "save";

    // 计薪人员导入字段
    private static final String[] PERSON_IMPORT_FIELDS = {"number", "name"};

    // 人员薪资档案导入字段
    private static final String[] SALARY_FILE_IMPORT_FIELDS = {"number", "employee.empnumber", "depemp.number",
        "adminorg.number", "org.number", "payrollregion.number", "payrollgroup.number", "salarycalcstyle.number",
        "depcytype.number", "empgroup.number", "bsed", "bsled"};

    // 人员薪资档案引出字段
    private static final String[] SALARY_FILE_EXPORT_FIELDS = {"number", "employee.person.name",
        "employee.empnumber", "depemp.number", "depemp.showname", "depemp.orgteam.number", "depemp.orgteam.name",
        "adminorg.number", "org.number", "payrollregion.number", "payrollgroup.number", "salarycalcstyle.number",
        "depcytype.number", "empgroup.number", "managingscope.managingscope.name", "bsed", "bsled"};

    // 人员个税档案（临时数据）导入字段
    private static final String[] TAX_FILE_TMP_FIELDS = {"taxunit.number", "taxregion.number", "taxpayertypetmp",
        "emptypetmp", "empdatetmp", "empsituationtmp", "isdeductexpstmp", "bsed", "bsled"};

    // 人员个税档案引出字段
    private static final String[] TAX_FILE_EXPORT_FIELDS = {"number", "taxunit.number",
        "taxunit.admindivision.name", "taxregion.number", "taxpayertypetmp", "emptypetmp", "empdatetmp",
        "empsituationtmp", "isdeductexpstmp", "bsed", "bsled"};

    /**
     * No instances, because every member is static.
     */
    private PersonImportHelper() {
    }

    /**
     * 引入文件的文件名：地址解码后最后一个"/"之后、参数之前的部分。
     * 例如 "http://host/download.do?path=/a/b/%E5%BC%95%E5%85%A5.xlsx" 给出 "引入.xlsx"。
     *
     * @param url 引入文件的地址
     * @return 文件名
     */
    public static String getImportFileName(String url) {
        String path;
        try {
            // Decoded as UTF-8. A malformed escape such as a lone '%' throws
            // IllegalArgumentException, and the raw url is then used unchanged.
            path = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            path = url;
        }
        // lastIndexOf gives -1 when there is no '/', so the whole path is kept. A '?' that appears
        // only before the last '/' is already removed here.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // Cuts at the first '?' and then at the first '&' still left, so "a.xlsx?x=1&y=2" becomes
        // "a.xlsx" and "a&b.xlsx" becomes "a".
        for (char separator : new char[] {'?', '&'}) {
            int index = fileName.indexOf(separator);
            if (index >= 0) {
                fileName = fileName.substring(0, index);
            }
        }
        return fileName;
    }

    /**
     * 计薪人员导入
     */
    public static ImportEntityRel getPersonImportEntityRel() {
        // No secondary entities, so only hsas_person is saved.
        return new ImportEntityRel(new ImportEntity(PERSON, APP_ID, PERSON_IMPORT_FIELDS),
            Collections.<ImportEntity>emptyList(), opRel(PERSON));
    }

    /**
     * 人员薪资档案导入（无个税档案权限）
     */
    public static ImportEntityRel getSalaryFileImportEntityRel() {
        return new ImportEntityRel(new ImportEntity(SALARY_FILE, APP_ID, SALARY_FILE_IMPORT_FIELDS),
            Collections.<ImportEntity>emptyList(), opRel(SALARY_FILE));
    }

    /**
     * 人员薪资档案导入，勾选"同时创建人员个税档案"的行同时导入个税档案临时数据
     */
    public static ImportEntityRel getSalaryAndTaxTempImportEntityRel() {
        // The temp entity is built with the salary file entity, the salaryfile field and the
        // add-tax-file switch. Its own columns do not include salaryfile.
        ImportEntity taxFileTmp = new ImportEntity(TAX_FILE_TMP, APP_ID, TAX_FILE_TMP_FIELDS, SALARY_FILE,
            SALARY_FILE_FIELD, ADD_TAX_FILE_SWITCH);
        // The switch column is appended to the salary file columns, and both entities get the save
        // operation.
        return new ImportEntityRel(new ImportEntity(SALARY_FILE, APP_ID, withTaxSwitch(SALARY_FILE_IMPORT_FIELDS)),
            Collections.singletonList(taxFileTmp), opRel(SALARY_FILE, TAX_FILE_TMP));
    }

    /**
     * 人员个税档案临时数据导入，按档案编号关联人员薪资档案
     */
    public static ImportEntityRel getTaxTempImportEntityRel() {
        // Copied into an ArrayList because Arrays.asList is fixed-size, which leaves the shared
        // array untouched.
        List<String> fields = new ArrayList<>(Arrays.asList(TAX_FILE_TMP_FIELDS));
        // Inserted at index 0 so the salary file number is the first column, giving
        // "salaryfile.number", "taxunit.number", and so on.
        fields.add(0, SALARY_FILE_FIELD + ".number");
        return new ImportEntityRel(new ImportEntity(TAX_FILE_TMP, APP_ID, fields.toArray(new String[0])),
            Collections.<ImportEntity>emptyList(), opRel(TAX_FILE_TMP));
    }

    /**
     * 人员薪资档案引出（无个税档案权限）
     */
    public static ImportEntityRel getSalaryFileExportEntityRel() {
        // Export relations use the two-argument constructor, with no operation map.
        return new ImportEntityRel(new ImportEntity(SALARY_FILE, APP_ID, SALARY_FILE_EXPORT_FIELDS),
            Collections.<ImportEntity>emptyList());
    }

    /**
     * 人员薪资档案引出，带出关联的人员个税档案
     */
    public static ImportEntityRel getSalaryAndTaxExportEntityRel() {
        // Passes null where the import variant passes the switch field.
        ImportEntity taxFile = new ImportEntity(TAX_FILE, APP_ID, TAX_FILE_EXPORT_FIELDS, SALARY_FILE,
            SALARY_FILE_FIELD, null);
        return new ImportEntityRel(new ImportEntity(SALARY_FILE, APP_ID, SALARY_FILE_EXPORT_FIELDS),
            Collections.singletonList(taxFile));
    }

    /**
     * 按引入模板引出人员薪资档案：列与 {@link #getSalaryAndTaxTempImportEntityRel()} 相同，引出的数据可
     * 修改后再引入
     */
    public static ImportEntityRel getSalaryAndTaxTempExportEntityRel() {
        // Returns a fresh import relation with its save-operation map, so export columns match
        // import columns one for one and exported files can be edited and imported again.
        return getSalaryAndTaxTempImportEntityRel();
    }

    /**
     * Returns a new array one element longer, with addtaxfilecheckbox at the end. The input array
     * is not changed.
     */
    private static String[] withTaxSwitch(String[] fields) {
        List<String> fieldList = new ArrayList<>(Arrays.asList(fields));
        fieldList.add(ADD_TAX_FILE_SWITCH);
        return fieldList.toArray(new String[0]);
    }

    private static Map<String, String> opRel(String... entityIds) {
        // Sized to the number of ids. Each id maps to "save", and a repeated id only overwrites
        // the same key.
        Map<String, String> entityOpRel = new HashMap<>(entityIds.length);
        for (String entityId : entityIds) {
            entityOpRel.put(entityId, OP_SAVE);
        }
        return entityOpRel;
    }
}
