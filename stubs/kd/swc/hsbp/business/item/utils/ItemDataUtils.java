// Replacement of the salary base library: rounding of salary item values.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ItemDataUtils {

    /** The rounding mode of a data-round row (hsbs_dataround roundingmode, a RoundingMode name); HALF_UP when unset. */
    public static RoundingMode getRoundingMode(Long dataRoundId) {
        if (dataRoundId == null || dataRoundId == 0L) {
            return RoundingMode.HALF_UP;
        }
        DynamicObject dataRound = new SWCDataServiceHelper("hsbs_dataround").queryOriginalOne("roundingmode", dataRoundId);
        String mode = dataRound == null ? null : dataRound.getString("roundingmode");
        return mode == null || mode.trim().isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode.trim());
    }
}
