/*
 * Turns per-region base data from the "iit" app's findDataByCountry call into combo options for
 * tax-file imports. setComboItem fills every combo field of the hsas_taxfiletmp entity type that
 * was configured with no items. generateTaxComboTable fills a caller's table keyed by region id
 * and field name, which TaxFileImportPlugin uses to check imported values. Both read the
 * response's "data" entry as a table of region id, field name and an ordered map from value to
 * display text.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.CollectionUtils;

public class TaxFileServiceHelper {

    /**
     * 为未配置下拉项的下拉框字段动态加载下拉项
     */
    public static void setComboItem(String billNumber, MainEntityType dataEntityType) {
        // Any other bill number leaves the entity type untouched.
        if (StringUtils.equals("hsas_taxfiletmp", billNumber)) {
            List<String> dataProps = Lists.newArrayList();
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            allFields.forEach((k, v) -> {
                if (v instanceof ComboProp) {
                    ComboProp comboProp = (ComboProp) v;
                    List<ValueMapItem> comboItems = comboProp.getComboItems();
                    //只针对下拉框数据为空的才需要动态加载，其他的还是用配置的下拉框值；
                    if (CollectionUtils.isEmpty(comboItems)) {
                        dataProps.add(k);
                    }
                }
            });
            // Called with an empty region list and the collected field names.
            Map<String, Object> result = (Map) SWCMServiceUtils.invokeSITService("iit", "TaxBaseDataApiService", "findDataByCountry", new Object[]{Lists.newArrayList(), dataProps});
            Object resultData = result.get("data");
            if (resultData != null) {
                Map<String, List<ValueMapItem>> propComboMap = Maps.newHashMapWithExpectedSize(dataProps.size());
                HashBasedTable<Long, String, LinkedHashMap<String, String>> resultNewDatas = (HashBasedTable<Long, String, LinkedHashMap<String, String>>) resultData;
                resultNewDatas.cellSet().forEach(cell -> {
                    String dataProp = cell.getColumnKey();
                    LinkedHashMap<String, String> valueMap = cell.getValue();
                    if (valueMap != null) {
                        // Items from every region are appended under one field name, so a field
                        // returned for two regions lists both regions' values, in table order.
                        List<ValueMapItem> comboItems = propComboMap.computeIfAbsent(dataProp, k -> Lists.newArrayList());
                        valueMap.forEach((k, v) -> {
                            // The map key becomes the stored value and the map value its caption.
                            comboItems.add(new ValueMapItem(null, k, new LocaleString(v)));
                        });
                    }
                });
                for (String key : dataProps) {
                    List<ValueMapItem> comboItems = propComboMap.get(key);
                    ComboProp cp = (ComboProp) dataEntityType.getProperty(key);
                    // A field the service returned nothing for gets null here, since propComboMap
                    // has no entry for it.
                    cp.setComboItems(comboItems);
                }
            }
        }
    }

    /**
     *
     * 设置下拉框值
     * @param taxComboTable 按地区标识id和字段名存放下拉项的结果表
     * @param dataProps 基础资料中下拉框字段名称集合
     * @param countryIds 地区标识id集合
     */
    public static void generateTaxComboTable(HashBasedTable<Long, String, List<ComboItem>> taxComboTable, List<String> dataProps,Set<Long> countryIds) {
        // Sends the requested region ids together with the field names.
        Map<String, Object> result = (Map) SWCMServiceUtils.invokeSITService("iit", "TaxBaseDataApiService", "findDataByCountry", new Object[]{countryIds, dataProps});
        Object resultData = result.get("data");
        if (resultData != null) {
            //generateComboItem
            HashBasedTable<Long, String, LinkedHashMap<String, String>> resultNewDatas = (HashBasedTable<Long, String, LinkedHashMap<String, String>>) resultData;
            resultNewDatas.cellSet().forEach(cell -> {
                Long countryKey = cell.getRowKey();
                String propKey = cell.getColumnKey();
                LinkedHashMap<String, String> valueMap = cell.getValue();
                // Cells missing a region, a field name or a value map are dropped.
                if (countryKey != null && !StringUtils.isEmpty(propKey) && valueMap != null) {
                    List<ComboItem> items = new ArrayList<>(valueMap.size());
                    for (Map.Entry<String, String> valuePair : valueMap.entrySet()) {
                        // ComboItem takes the caption first and the value second, so an entry "A"
                        // to "Alpha" becomes value "A" shown as "Alpha".
                        items.add(new ComboItem(new LocaleString(String.valueOf(valuePair.getValue())), String.valueOf(valuePair.getKey())));
                    }
                    // Replaces any earlier list stored for the same region and field.
                    taxComboTable.put(countryKey, propKey, items);
                }
            });
        }
    }
}
