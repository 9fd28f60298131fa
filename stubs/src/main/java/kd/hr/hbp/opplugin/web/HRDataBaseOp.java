// Stand-in for the platform class kd.hr.hbp.opplugin.web.HRDataBaseOp: the HR base of operation plug-ins.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
