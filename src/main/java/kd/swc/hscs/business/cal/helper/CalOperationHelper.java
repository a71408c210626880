/*
 * Saves a collection of calculation operation records through a data service bound to the
 * hsas_caloperation entity; any exception thrown by the save is logged and not rethrown to the
 * caller.
 */
package kd.swc.hscs.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalOperationHelper {

	private static final Log logger = LogFactory.getLog(CalOperationHelper.class);

	public void batchInsertOperationRecord(DynamicObjectCollection dynamicObjects){
		try {
			SWCDataServiceHelper operationHelper =
					new SWCDataServiceHelper("hsas_caloperation");
			operationHelper.save(dynamicObjects);
		}
		catch (Exception e){
			logger.error(e);
		}
	}

}
