// Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit: base of the app's form plug-ins.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
