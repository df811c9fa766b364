// Stand-in of a platform form view for the start and the tests: keeps the messages, shown forms and updated keys in memory.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemoryFormView implements IFormView {

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();

    public MemoryFormView(String formId) {
        formShowParameter.setFormId(formId);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        shownForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    private kd.bos.entity.datamodel.IDataModel model;

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() { return model; }
    public void setModel(kd.bos.entity.datamodel.IDataModel model) { this.model = model; }

    public List<String> getMessages() { return messages; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public List<String> getUpdatedKeys() { return updatedKeys; }
}
