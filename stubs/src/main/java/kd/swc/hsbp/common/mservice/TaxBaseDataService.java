// Replacement of the individual income tax service's base data service (iit TaxBaseDataApiService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 个税基础资料服务（iit）：个税档案各下拉字段在各国家/地区的可选值。可选值存放在存储的 itc_taxcombo 对象中，
 * 字段 country（国家/地区）、prop（字段名）、value（值）、name（显示文本）；答复的 data 为国家/地区主键 × 字段名
 * → 值到显示文本（按保存的顺序）。没有给国家/地区时答复所有国家/地区的。
 */
public class TaxBaseDataService {

    public Map<String, Object> findDataByCountry(Collection<Long> countryIds, List<String> props) {
        QFilter filter = new QFilter("prop", "in", props);
        if (countryIds != null && !countryIds.isEmpty()) {
            filter.and("country.id", "in", countryIds);
        }
        HashBasedTable<Long, String, LinkedHashMap<String, String>> table = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query("itc_taxcombo", "country.id,prop,value,name",
            new QFilter[] {filter})) {
            Long countryId = row.getLong("country.id");
            String prop = row.getString("prop");
            LinkedHashMap<String, String> values = table.get(countryId, prop);
            if (values == null) {
                values = new LinkedHashMap<>();
                table.put(countryId, prop, values);
            }
            values.put(row.getString("value"), row.getString("name"));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", table);
        return result;
    }
}
