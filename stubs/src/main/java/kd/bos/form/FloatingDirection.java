// Stand-in of the platform's floating directions of a floating form.
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
