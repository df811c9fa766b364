// Stand-in of the platform's form view interface (members are added as the module calls them).
package kd.bos.form;

public interface IFormView {
    void showMessage(String message);

    void sendFormAction(IFormView view);

    <T> T getControl(String key);

    IFormView getViewNoPlugin(String pageId);

    FormShowParameter getFormShowParameter();

    /**
     * These defaults do nothing in this stub; a platform view shows the form and refreshes the
     * control.
     */
    default void showForm(FormShowParameter parameter) {
    }

    default void updateView(String key) {
    }

    default kd.bos.entity.datamodel.IDataModel getModel() {
        return null;
    }
}
