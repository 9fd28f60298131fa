// Stand-in for the platform class kd.hr.hbp.formplugin.web.HRCoreBaseList: base of the app's list plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseList extends AbstractListPlugin {
}
