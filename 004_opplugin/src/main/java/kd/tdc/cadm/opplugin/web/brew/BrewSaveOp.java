/*
 * Runs the save operation for brew bills. After BrewSaveValidator checks them, it derives each
 * bill's brew status inside the save transaction from whether the bill has candidate rows, then
 * logs the saved primary keys.
 */
package kd.tdc.cadm.opplugin.web.brew;

import java.text.MessageFormat;
import java.util.Arrays;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.cadm.bussiness.domain.brew.enums.BrewStatusEnum;
import kd.tdc.cadm.opplugin.validator.brew.BrewSaveValidator;

public class BrewSaveOp extends HRDataBaseOp {
	private static final Log logger = LogFactory.getLog(BrewSaveOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new BrewSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity:dataEntities){
            DynamicObjectCollection brewCandidateEntity = dataEntity.getDynamicObjectCollection("brewcandidate");
            // With zero brewcandidate rows the bill is set to FORBREW; any row count above zero,
            // for example two, sets BREWING instead, so the status follows the rows on every save.
            if (brewCandidateEntity.size()==0){
                dataEntity.set("brewstatus",BrewStatusEnum.FORBREW.getNumber());
            }else {
                dataEntity.set("brewstatus",BrewStatusEnum.BREWING.getNumber());
            }
		}
		// The keys are joined with Arrays.toString, giving for example [101, 102] for two bills.
		logger.info(MessageFormat.format("BrewSubmitOp bill[{0}] is update success",
				Arrays.toString(Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray())));
	}
}
