// Replacement of the salary base library: exchange rates of the rate table (bd_exrate_tree).
package kd.swc.hsbp.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

public class SWCExrateServiceHelper {

    /**
     * The rate that turns an amount in the source currency into the target currency (target = source x rate), from
     * the rate table's row valid on the date; 1 for the same currency, null when there is no row.
     */
    public static SWCExrateInfo getExrate(Long targetCurrencyId, Long sourceCurrencyId, Date exrateDate,
        Long exrateTableId, String exrateType) {
        if (targetCurrencyId.equals(sourceCurrencyId)) {
            return new SWCExrateInfo(BigDecimal.ONE);
        }
        QFilter filter = new QFilter("orgcur.id", "=", sourceCurrencyId).and("cur.id", "=", targetCurrencyId)
            .and("exratetable", "=", exrateTableId).and("exratetype", "=", exrateType)
            .and("effectdate", "<=", exrateDate).and("expirydate", ">=", exrateDate);
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate_tree").queryOriginalArray("excval", filter.toArray());
        return rates.length == 0 ? null : new SWCExrateInfo(rates[0].getBigDecimal("excval"));
    }
}
