// Stand-in of the platform's form-designer image control (keeps what is set on it).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<ImageAp> {
    private String radius;
    private String imageKey;

    public void setRadius(String radius) { this.radius = radius; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
}
