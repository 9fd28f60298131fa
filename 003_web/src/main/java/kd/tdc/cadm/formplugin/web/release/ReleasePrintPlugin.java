/*
 * Supplies print data for release bills. For the primary keys given by the print service, it reads
 * each bill's nomination fields and builds new objects of the same entity type that hold only
 * those values. The person name field is replaced by the name and number joined with a space, and
 * the appointment date is copied when present.
 */
package kd.tdc.cadm.formplugin.web.release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;

/**
 * Print plugin supplying the data entities of release bills.
 */
public class ReleasePrintPlugin extends AbstractPrintServicePlugin {

    /**
     * Shared static service used to read the release bills.
     */
    private static final ReleaseBillApplicationService releaseBillApplicationService = ServiceFactory.getService(ReleaseBillApplicationService.class);

    private static final String NOMINATE_PERSON_NAME = "nominatebill.person.name";
    private static final String NOMINATE_PERSON_NUMBER = "nominatebill.person.number";
    private static final String NOMINATE_APPOINTDATE = "nominatebill.appointdate";
    
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // With no primary keys the method returns without setting data entities.
        if (CollectionUtils.isEmpty(e.getPkIds())) {
            return;
        }
        List<DynamicObject> releaseList = constructData(HRArrayUtils.objects2ArrayList(e.getPkIds().toArray()));
        e.setDataEntities(releaseList);
        
    }
    
    /**
     * Builds the print entities; the person name is printed together with the person number.
     */
    private List<DynamicObject> constructData(List<Object> pkIds) {
        List<String> selectProperties = new ArrayList<>();
        selectProperties.add("nominatebill");
        selectProperties.add(NOMINATE_PERSON_NAME);
        selectProperties.add(NOMINATE_PERSON_NUMBER);
        selectProperties.add(NOMINATE_APPOINTDATE);
        DynamicObject[] releaseBills = releaseBillApplicationService.queryReleaseBills(String.join(",", selectProperties), pkIds);
        // The entity type name of the first bill drives the creation of the empty objects, so the
        // query must return at least one bill.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(releaseBills[0].getDataEntityType().getName());
        List<DynamicObject> releaseList = new ArrayList<>();
        Arrays.stream(releaseBills).forEach(bill -> {
            DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
            dy.set("nominatebill", bill.get("nominatebill"));
            // For example, name "N" and number "007" print as "N 007"; a missing part is appended
            // as the text "null" by string concatenation.
            dy.set(NOMINATE_PERSON_NAME, bill.get(NOMINATE_PERSON_NAME) + " " + bill.get(NOMINATE_PERSON_NUMBER));
            Date appointDate = (Date) bill.get(NOMINATE_APPOINTDATE);
            // Without an appointment date the field keeps the value given by
            // generateEmptyDynamicObject.
            if (appointDate != null) {
                dy.set(NOMINATE_APPOINTDATE, appointDate);
            }
            releaseList.add(dy);
        });
        return releaseList;
    }
}
