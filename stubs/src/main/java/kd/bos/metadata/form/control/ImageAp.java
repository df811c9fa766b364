// Stand-in of the platform's form-designer image control (keeps what is set on it).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<ImageAp> {
    private String radius;
    private String imageKey;

    public String getRadius() { return radius; }
    public void setRadius(String radius) { this.radius = radius; }
    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
}
