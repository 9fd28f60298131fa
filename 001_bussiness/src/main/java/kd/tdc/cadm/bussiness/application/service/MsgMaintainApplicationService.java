/*
 * Passes message dismissal and post-send bookkeeping straight through to the appointment base-data
 * domain service, with its arguments unchanged.
 */
package kd.tdc.cadm.bussiness.application.service;

import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.basedata.service.AppointBaseDataDomainService;

/**
 * 消息维护服务
 */
public class MsgMaintainApplicationService {

    /**
     * The domain service is fetched once at class load and shared by every instance.
     */
    private static final AppointBaseDataDomainService baseDataDomainService = ServiceFactory.getService(AppointBaseDataDomainService.class);

    public void dismissingMsg(Long billId, String entityName, String type) {
        baseDataDomainService.dismissingMsg(billId, entityName, type);
    }

    public void addNewAfterSendMessage(long msgId, long senderId, String entityNumber, String tempNumber,
                                       Long bizDataId) {
        baseDataDomainService.addNewAfterSendMessage(msgId, senderId, entityNumber, tempNumber, bizDataId);
    }
}
