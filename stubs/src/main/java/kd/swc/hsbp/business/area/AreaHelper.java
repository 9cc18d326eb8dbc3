// Replacement of the shared payroll base library's country/region filter helper.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

/**
 * 国家/地区过滤。资料的适用范围 areatype："1" 通用（不分国家/地区），"2" 指定国家/地区（country）。
 */
public class AreaHelper {

    private static final String AREA_GENERAL = "1";

    private static final String AREA_COUNTRY = "2";

    private AreaHelper() {
    }

    /**
     * 适用于给定适用范围的资料：通用的总是可用；范围为 "2" 时另加该国家/地区的资料。
     */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        QFilter filter = new QFilter("areatype", "=", AREA_GENERAL);
        if (AREA_COUNTRY.equals(areaType)) {
            filter.or(new QFilter("areatype", "=", AREA_COUNTRY).and("country.id", "=", countryId));
        }
        return filter;
    }

    /**
     * 适用于国家/地区 countryId 的资料：通用的，或属于该国家/地区的。
     */
    public static QFilter addCountryFilter(long countryId) {
        return new QFilter("areatype", "=", AREA_GENERAL).or(new QFilter("country.id", "=", countryId));
    }
}
