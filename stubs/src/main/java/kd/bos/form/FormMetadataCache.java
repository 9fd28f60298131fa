// Stand-in for the platform class kd.bos.form.FormMetadataCache: the form's caption from its metadata file.
package kd.bos.form;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        JsonNode json = EntityMetadataCache.getFormJson(formId);
        String caption = json != null && json.has("caption") ? json.get("caption").asText() : formId;
        return new FormConfig(new LocaleString(caption));
    }
}
