// Stand-in of the HR import/export app's template service: the templates added are kept in memory by number.
package kd.hr.hies.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hies.api.dto.HRTemplate;

public class HRImExptTemplateServiceHelper {
    private static final Map<String, HRTemplate> TEMPLATES = new LinkedHashMap<>();

    public static synchronized void clear() {
        TEMPLATES.clear();
    }

    public static synchronized List<HRTemplate> getTemplates() {
        return new ArrayList<>(TEMPLATES.values());
    }

    /** Adds the templates; fails without adding any when a number is already used. */
    public static synchronized OperationResult addTemplate(List<HRTemplate> templates) {
        OperationResult result = new OperationResult();
        for (HRTemplate template : templates) {
            if (TEMPLATES.containsKey(template.getNumber())) {
                result.setSuccess(false);
                result.setMessage(template.getNumber() + " exists");
                return result;
            }
        }
        for (HRTemplate template : templates) {
            TEMPLATES.put(template.getNumber(), template);
        }
        result.setSuccess(true);
        return result;
    }
}
