/*
 * Returns one shared instance per service class, registered in TypesContainer under the class's
 * full name.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import kd.bos.dataentity.TypesContainer;

/**
 * 表单服务工厂
 *
 */
public class FormServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

}
