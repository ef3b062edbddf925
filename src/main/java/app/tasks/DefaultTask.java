/*
 * A TaskConfig created without JSON, adding visible, enabled and timestamp fields.
 */
package app.tasks;

public class DefaultTask extends TaskConfig {
    public boolean visible;
    public boolean enabled;
    public long timestamp;

    protected DefaultTask() {
        super(null);
    }
}
