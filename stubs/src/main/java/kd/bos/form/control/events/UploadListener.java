// Stand-in for the platform interface kd.bos.form.control.events.UploadListener.
package kd.bos.form.control.events;

public interface UploadListener {
    void afterUpload(UploadEvent evt);
}
