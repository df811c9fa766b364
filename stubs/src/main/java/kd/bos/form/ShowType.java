// Stand-in of the platform's form show types.
package kd.bos.form;

public enum ShowType {
    Modal, Floating
}
